/*
 * Callback that removes dialog 3, clears the activity's pending task and item, and fills its
 * track-info fields. The title and description come from the item; artist, album and year come
 * from TrackInfo, or are blank when it is null. It then shows dialog 2 scrolled to the top.
 */
package net.mivorio.dev260045.app472728;

final class Radio100334$TrackInfoLoaded implements TrackInfoCallback
{
	final Radio100334 activity;
	final AudioItem item;

	Radio100334$TrackInfoLoaded(Radio100334 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		if (info == null) { // no track info available
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		} else {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		}
		// The Shoutcast field is blank on this path whether or not info arrived.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}

}
