/*
 * Passes the outcome of a stream-info lookup to the owner: received info goes to showTrackInfo
 * with the stored item.
 */
package net.mivorio.dev260045.app472728;

final class ShoutcastDialogListener implements StreamInfoTask2.DialogListener {
	final Radio100396 owner;
	final AudioItem item;

	ShoutcastDialogListener(Radio100396 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML on the owner; any other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}
}
