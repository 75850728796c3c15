package net.mivorio.dev260045.app472728;

final class TrackInfoDialogListener implements ShoutcastInfoFetcher.DialogListener {
	final Radio100371 radio;
	final AudioItem item;

	TrackInfoDialogListener(Radio100371 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String url, int status) {
		// Only status codes -1 and -3 store the url as the stream url. Other codes are ignored.
		switch (status) {
		case -1:
		case -3:
			radio.streamUrl = url;
			break;

		default:
		}
	}
}
