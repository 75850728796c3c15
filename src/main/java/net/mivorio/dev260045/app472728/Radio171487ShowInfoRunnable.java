/*
 * Runnable that fills the activity's track-info fields from an audio item alone, leaving artist,
 * album, year and shoutcast blank. It also clears the pending task and item, scrolls back to the
 * top and shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev260045.app472728;

final class Radio171487ShowInfoRunnable implements Runnable {
    private final AudioItem item;
	private final Radio171487 activity;

	Radio171487ShowInfoRunnable(Radio171487 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
