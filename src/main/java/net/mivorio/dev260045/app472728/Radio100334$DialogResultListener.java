/*
 * Passes StreamInfoTask2 dialog results for one AudioItem to Radio100334. Errors with code -3 or
 * -1 store the returned html in activity.lastBadHtml, and other codes are ignored. Shoutcast info
 * goes to activity.showTrackInfo together with the item.
 */
package net.mivorio.dev260045.app472728;

final class Radio100334$DialogResultListener implements StreamInfoTask2.DialogListener
{
	final Radio100334 activity;
	final AudioItem item;
	
	Radio100334$DialogResultListener(Radio100334 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these error codes keep the failed URI.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

}
