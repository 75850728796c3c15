/*
 * Receives a track info lookup result for one item and fills the activity's fields from it. The
 * title and description always come from the item. Artist, year and album come from the result.
 */
package net.mivorio.dev260045.app472728;

final class Radio100399TrackInfoCallback implements TrackInfoCallback {
	final Radio100399 activity;
	final AudioItem item;

	Radio100399TrackInfoCallback(Radio100399 activity, AudioItem audioItem) {
		this.item = audioItem;
		this.activity = activity;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Fields are set before showDialog(2), so the dialog opens with
        // this item's text.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves no tag data, so the three looked-up fields are blanked rather than
        // kept from an earlier item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoYear = trackInfo.year;
            this.activity.trackInfoAlbum = trackInfo.album;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoAlbum = "";
        }
        // This path has no stream metadata, so any earlier Shoutcast text is cleared.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
	}
}
