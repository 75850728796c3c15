package net.mivorio.dev260045.app472728;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio100371 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio100371 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * A null trackInfo still opens the dialog, with empty artist, album and year. The stream info is
	 * always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
