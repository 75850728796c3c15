package net.mivorio.dev260045.app472728;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio100371 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio100371 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * A null trackInfo still opens the dialog, with empty artist, album and genre. The comment is
	 * always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackInfoLoading();
		radio.infoTitle = item.title;

		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoGenre = trackInfo.genre;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoGenre = "";
		}

		radio.infoComment = "";
		radio.infoUrl = item.url;

		radio.refreshTrackInfoViews();
		radio.trackInfoShown = true;
		radio.resetTrackInfoFlags();
		radio.showDialog(2);
	}
}
