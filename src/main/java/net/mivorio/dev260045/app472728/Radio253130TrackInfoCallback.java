/*
 * Receives the StreamInfoTask result for one AudioItem on the UI thread. It removes dialog 3,
 * clears metadataTask and gettingTrackItem, and copies the item and its tags into the trackInfo
 * fields of Radio253130. It then sets showingTrackInfo and opens dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio253130TrackInfoCallback implements TrackInfoCallback {
    final Radio253130 activity;
    final AudioItem item;

    Radio253130TrackInfoCallback(Radio253130 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.gettingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo means the tags could not be read. Artist, album and year then become
        // empty strings, never null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // A tag lookup carries no SHOUTcast status, so this text is always blank here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
