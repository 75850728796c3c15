/*
 * Forwards StreamInfoTask2 results for one AudioItem to Radio100382. Stream info goes to
 * showTrackInfo, errors with code -3 or -1 store their html in lastBadHtml, and other codes change
 * nothing.
 */
package net.mivorio.dev260045.app472728;

final class Radio100382StreamInfoListener implements StreamInfoTask2.DialogListener {

	private final AudioItem item;

	private final Radio100382 radio;
	
	Radio100382StreamInfoListener(Radio100382 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo si) {
		radio.showTrackInfo(item, si);
	}

}
