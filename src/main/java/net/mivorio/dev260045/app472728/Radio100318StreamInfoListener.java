/*
 * Forwards Shoutcast info for its stored item to the radio's showTrackInfo; errors only record
 * text.
 */
package net.mivorio.dev260045.app472728;

final class Radio100318StreamInfoListener implements StreamInfoTask2.DialogListener {
	final Radio100318 radio;
	final AudioItem item;

	Radio100318StreamInfoListener(Radio100318 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -1 and -3 save the text in lastBadHtml; all other codes fall to default and do
		// nothing.
		switch (i) {
		default:
			break;

		case -1:
		case -3:
			radio.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		radio.showTrackInfo(item, shoutcastinfo);
	}
}
