/*
 * Passes a stream-info task's results to Radio223811: Shoutcast info goes to showTrackInfo with
 * the stored item, and errors with code -3 or -1 record the failing URL in lastBadUrl.
 */
package net.mivorio.dev260045.app472728;

final class LoadResultListener implements StreamInfoTask2.DialogListener {
	final Radio223811 radio;
	final AudioItem item;

	LoadResultListener(Radio223811 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int pls) {
		if (pls == -3 || pls == -1) {
			radio.lastBadUrl = url;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
}
