/*
 * Stream-info listener: error codes -3 and -1 record the request URL in lastBadUrl and other codes
 * are ignored, while Shoutcast info is passed with the item to showTrackInfo.
 */
package net.mivorio.dev260045.app472728;

final class Radio100314StreamInfoListener implements StreamInfoTask2.DialogListener {

	final Radio100314 radio;
	final AudioItem item;

	Radio100314StreamInfoListener(Radio100314 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String requestUrl, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadUrl = requestUrl;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo si) {
		
		radio.showTrackInfo(item, si);
	}
}
