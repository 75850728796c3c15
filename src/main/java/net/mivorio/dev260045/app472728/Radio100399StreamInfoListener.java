/*
 * Forwards the result of a live-stream metadata fetch to the screen: errors -1 and -3 store the
 * text passed with the error as lastBadHtml, and a successful fetch shows the item's track info.
 */
package net.mivorio.dev260045.app472728;

final class Radio100399StreamInfoListener implements StreamInfoTask2.DialogListener {
	final Radio100399 activity;
	final AudioItem item;

	Radio100399StreamInfoListener(Radio100399 activity, AudioItem audioItem) {
		this.item = audioItem;
		this.activity = activity;
	}

	@Override
	public final void onError(String teletext, int error) {
		if (error == -3 || error == -1) {
			this.activity.lastBadHtml = teletext;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		this.activity.showTrackInfo(this.item, shoutcastInfo);
	}
}
