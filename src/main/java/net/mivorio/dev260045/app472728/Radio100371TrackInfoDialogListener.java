package net.mivorio.dev260045.app472728;

final class Radio100371TrackInfoDialogListener implements StreamInfoTask2.DialogListener {
	final Radio100371 radio;
	final AudioItem item;

	Radio100371TrackInfoDialogListener(Radio100371 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Only status codes -1 and -3 store the url as the last bad url. Other codes are ignored.
		switch (status) {
		case -1:
		case -3:
			radio.lastBadUrl = url;
			break;

		default:
		}
	}
}
