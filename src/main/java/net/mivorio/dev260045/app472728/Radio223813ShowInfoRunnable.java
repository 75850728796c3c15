/*
 * Shows an item with no lookup result: closes dialog 3, clears the owner's task and pending item,
 * sets title and description with empty artist, album, year and stream text, and opens dialog 2 at
 * the top.
 */
package net.mivorio.dev260045.app472728;

final class Radio223813ShowInfoRunnable implements Runnable {

    final AudioItem item;

    Radio223813ShowInfoRunnable(Radio223813 owner, AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio223813 owner;
}
