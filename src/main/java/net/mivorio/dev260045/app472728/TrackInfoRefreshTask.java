package net.mivorio.dev260045.app472728;

/**
 * Runnable-based track info refresh callback that prepares and shows Track Info
 * dialog box.
 */
final class TrackInfoRefreshTask implements Runnable {
	/**
	 * Reference to the parent.
	 */
	private final Radio100310 radio;

	/**
	 * Audio item on for which tag data is being retrieved.
	 */
	private final AudioItem item;

	/**
	 * Constructs {@code TrackInfoRefreshTask} object.
	 * @param radio - {@link Radio100310} to notify upon retrieval.
	 */
	TrackInfoRefreshTask(Radio100310 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Prepares and shows Track Info dialog box.
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;

		radio.trackInfoTitle = item.title;
		// No tag data is available here, so these fields are cleared rather than left from a
		// previous track.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
