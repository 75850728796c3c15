package net.mivorio.dev260045.app472728;

/**
 * Track info listener that prepares and shows Track Info dialog box.
 */
final class TrackInfoCallbackListener implements TrackInfoCallback {
	/**
	 * Reference to the parent.
	 */
	private final Radio100310 radio;

	/**
	 * Audio item on for which tag data is being retrieved.
	 */
	private final AudioItem item;

	/**
	 * Constructs {@code TrackInfoCallbackListener} object.
	 * @param radio - {@link Radio100310} to notify upon retrieval.
	 */
	TrackInfoCallbackListener(Radio100310 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Prepares and shows Track Info dialog box.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and state is reset before the fields are refilled, so values from an
		// earlier track cannot leak through.
		radio.removeDialog(3);

		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;

		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		// The flag is set only after every field is filled, right before dialog 2 is shown.
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
