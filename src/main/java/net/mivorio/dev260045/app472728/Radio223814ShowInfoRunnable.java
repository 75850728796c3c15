/*
 * Runnable that closes dialog 3, clears the outer screen's lookup task and pending item, fills its
 * track-info fields from the captured item's title and description with blank artist, album, year
 * and Shoutcast, and resets the scroll offset before opening dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio223814ShowInfoRunnable implements Runnable {
    final Radio223814 outer;
    final AudioItem item;

    Radio223814ShowInfoRunnable(Radio223814 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same sequence as Radio223814TrackInfoCallback with no track info.
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
