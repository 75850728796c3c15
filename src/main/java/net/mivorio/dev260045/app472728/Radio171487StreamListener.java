/*
 * Listener for one audio item's StreamInfoTask2 lookup. Shoutcast info goes with the item to the
 * activity's showTrackInfo, and some error codes store the message in the activity's lastBadHtml.
 */
package net.mivorio.dev260045.app472728;

final class Radio171487StreamListener implements StreamInfoTask2.DialogListener {
    private final Radio171487 activity;
    private final AudioItem item;

	Radio171487StreamListener(Radio171487 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code) {
		// only these result codes keep the failed uri
		switch(code){
			// Codes -3 and -1 share one store; any other code is ignored.
			case -3:
			case -1:
				activity.lastBadHtml = message;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
}
