/*
 * Fills the activity's track info fields from one item and opens dialog 2 without any lookup.
 * Before that it removes dialog 3 and drops the pending task and item.
 */
package net.mivorio.dev260045.app472728;

/**
 * Shows dialog 2 with only the item's title and description; all track fields are empty.
 */
final class Radio100399ShowInfoRunnable implements Runnable {
	final Radio100399 activity;
	final AudioItem item;

	Radio100399ShowInfoRunnable(Radio100399 activity, AudioItem audioItem) {
		this.item = audioItem;
		this.activity = activity;
	}

	@Override
	public final void run() {
        this.activity.removeDialog(3);
        // Both are cleared together, so the activity no longer holds a request for this item.
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0, so each new dialog starts at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
