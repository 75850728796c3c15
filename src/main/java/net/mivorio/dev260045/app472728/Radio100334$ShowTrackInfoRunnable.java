/*
 * Runnable that removes dialog 3 and clears the activity's pending task and item. It fills the
 * track-info fields from the item alone, with artist, album, year and Shoutcast text left blank.
 * It then resets the scroll position to the top and shows dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100334$ShowTrackInfoRunnable implements Runnable {
	final Radio100334 activity;
	final AudioItem item;

	Radio100334$ShowTrackInfoRunnable(
			Radio100334 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}

}
