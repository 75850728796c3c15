/*
 * Finishes a tag lookup for one AudioItem. StreamInfoTask delivers the TrackInfo on the UI thread,
 * and onTrackInfo removes dialog 3, clears the lookup state on Radio223814, fills the trackInfo
 * fields and opens dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio223814TrackInfoCallback implements TrackInfoCallback {
    final Radio223814 outer;
    final AudioItem item;

    Radio223814TrackInfoCallback(Radio223814 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // Drops the references to the finished task and the item it was started for.
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo means the tags could not be read. Artist, album and year then become
        // empty strings rather than null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // A tag lookup gives no SHOUTcast status, so that line is always blank here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) runs.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
