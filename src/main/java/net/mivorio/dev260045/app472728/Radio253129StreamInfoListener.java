package net.mivorio.dev260045.app472728;

/**
 * Stream info listener for one item. Shoutcast info is passed on to fetch track details for that
 * same item.
 */
final class Radio253129StreamInfoListener implements StreamInfoTask2.DialogListener {
	final Radio253129 radio;
	final AudioItem item;

	Radio253129StreamInfoListener(final Radio253129 radioFinal, final AudioItem itemFinal) {
		this.radio = radioFinal;
		this.item = itemFinal;
	}

	@Override
	public final void onError(final String scrapedHtml, final int eCode) {
		// Only result codes -3 and -1 keep the failed uri. Any other code leaves lastBadHtml
		// unchanged.
		if (eCode == -3 || eCode == -1) {
			this.radio.lastBadHtml = scrapedHtml;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo si) {
		this.radio.fetchTrackInfo(this.item, si);
	}
}
