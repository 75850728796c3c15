package net.mivorio.dev260045.app472728;

final class Radio100318$15 implements ShoutcastInfoDialog.DialogListener {
	final Radio100318 this$0;
	final AudioItem item;

	Radio100318$15(Radio100318 radio, AudioItem audioitem) {
		this.this$0 = radio;
		this.item = audioitem;
	}

	@Override
	public final void onButtonClicked(String s, int i) {
		switch (i) {
		default:
			break;

		// Only codes -1 and -3 record the text; every other code leaves lastBadHtml as it was.
		case -1:
		case -3:
			this$0.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onTrackResolved(ShoutcastInfo shoutcastinfo) {
		Radio100318.access$3100(this$0, item, shoutcastinfo);
	}
}
