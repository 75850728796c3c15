/*
 * Callback that turns a track-info result for one audio item into the activity's dialog state. It
 * clears the pending task and item, takes the title and description from the item and the artist,
 * album and year from the result, and shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev260045.app472728;

final class Radio171487TrackInfoCallback implements TrackInfoCallback {
	private final Radio171487 activity;
	private final AudioItem item;

    Radio171487TrackInfoCallback(Radio171487 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank, the same as
		// Radio171487ShowInfoRunnable.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
