package net.mivorio.dev260045.app472728;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio100371 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio100371 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissTrackInfoLoading();
		radio.resetTrackInfoFlags();
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoGenre = "";
		radio.infoComment = "";
		radio.infoUrl = item.url;

		radio.refreshTrackInfoViews();
		radio.trackInfoShown = true;
		radio.showDialog(2);
	}
}
