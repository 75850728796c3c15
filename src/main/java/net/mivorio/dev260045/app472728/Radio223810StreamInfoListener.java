package net.mivorio.dev260045.app472728;

// Used inside Radio223810.
final class Radio223810StreamInfoListener implements StreamInfoTask2.DialogListener {
	final Radio223810 radio;
	final AudioItem item;

	Radio223810StreamInfoListener(Radio223810 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int responseCode) {
		// The failed uri is kept only for response codes -3 and -1. Every other code is ignored.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
}
