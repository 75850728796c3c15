package net.mivorio.dev260045.app472728;

/**
 * Stream info listener that prepares and shows Track Info dialog box.
 */
final class TrackInfoDialogListener implements StreamInfoTask2.DialogListener {
	/**
	 * Reference to the parent.
	 */
	private final Radio100310 radio;

	/**
	 * Audio item on for which stream info data is being retrieved.
	 */
	private final AudioItem item;

	/**
	 * Constructs {@code TrackInfoDialogListener} object.
	 * @param radio - {@link Radio100310} to notify upon retrieval.
	 */
	TrackInfoDialogListener(Radio100310 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Stores the fetched page when the result code is -3 or -1.
	 */
	@Override
	public final void onError(String html, int resultCode) {
		// Only result codes -3 and -1 store the page on the parent. Any other code leaves the
		// previously stored HTML unchanged.
		if (resultCode == -3 || resultCode == -1) {
			radio.lastFetchedHtml = html;
		}		
	}

	/**
	 * Prepares and shows Track Info dialog box.
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
}
