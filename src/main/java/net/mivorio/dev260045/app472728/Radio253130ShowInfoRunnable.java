/*
 * Opens the track-info dialog for an AudioItem without any tag data. Only its title and
 * description are kept, and artist, album, year and SHOUTcast text are blanked before dialog 2
 * opens.
 */
package net.mivorio.dev260045.app472728;

final class Radio253130ShowInfoRunnable implements Runnable {
    final Radio253130 activity;
    final AudioItem item;

    Radio253130ShowInfoRunnable(Radio253130 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Drops the references to the lookup task and the item it was for, after dialog 3 is
        // removed.
        this.activity.metadataTask = null;
        this.activity.gettingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The saved scroll offset starts at 0 for the new item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
