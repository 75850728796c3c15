package net.mivorio.dev260045.app472728;

final class Radio100326StreamInfoListener implements StreamInfoTask2.DialogListener {
	final Radio100326 radio;
	final AudioItem item;

	Radio100326StreamInfoListener(Radio100326 radio, AudioItem audio) {
		this.radio = radio;
		this.item = audio;
	}

	@Override
	public final void onError(String badHtml, int status) {
		// Only statuses -3 and -1 keep the failed URI on the activity; all other statuses are
		// ignored.
		switch (status) {
			case -3:
			case -1:
				this.radio.lastBadHtml = badHtml;
				break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo icyByHostIp) {
		this.radio.showTrackInfo(this.item, icyByHostIp);
	}
}
