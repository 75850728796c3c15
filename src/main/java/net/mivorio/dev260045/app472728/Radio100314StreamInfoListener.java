package net.mivorio.dev260045.app472728;

/**
 * Passes stream info results for one item back to the radio.
 */
final class Radio100314StreamInfoListener implements ShoutcastInfoFetcher.DialogListener {

	final Radio100314 radio;
	final AudioItem item;

	Radio100314StreamInfoListener(Radio100314 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(String requestUrl, int responseCode) {
		// Only response codes -3 and -1 keep the request URL; other codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastFetchedHtml = requestUrl;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo si) {
		
		Radio100314.access$3100(radio, item, si);
	}
}
