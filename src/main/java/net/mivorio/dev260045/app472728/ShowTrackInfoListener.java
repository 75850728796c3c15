/*
 * Passes stream info results for one item to Radio100367.showTrackInfo, and on error may record
 * the failing URL in lastBadHtml.
 */
package net.mivorio.dev260045.app472728;

final class ShowTrackInfoListener implements StreamInfoTask2.DialogListener {
	final Radio100367 radio;
	final AudioItem item;
	ShowTrackInfoListener(Radio100367 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		this.radio.showTrackInfo(this.item, result);
	}
	@Override
	public final void onError(String url, int errorStatus) {
		// only these error statuses keep the failing url
		if ((errorStatus == -3)
				|| (errorStatus == -1)) {
			this.radio.lastBadHtml = url;
		}
	}
}
