/*
 * Runnable for an item without track lookup: it swaps dialog 3 for dialog 2 with the item's title
 * and description and blank artist, album, year and shoutcast fields.
 */
package net.mivorio.dev260045.app472728;

final class ShowTrackInfoTask implements Runnable {
    final Radio100306 owner;
    final AudioItem item;

    ShowTrackInfoTask(Radio100306 radio100306, AudioItem audioItem) {
        this.owner = radio100306;
        this.item = audioItem;
        return;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clears the owner's current task and pending item, the same reset TrackInfoReceiver does
        // before showing dialog 2.
        this.owner.currentTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        final String string;
        this.owner.trackInfoArtist = string = "";
        this.owner.trackInfoAlbum = string;
        this.owner.trackInfoYear = string;
        this.owner.trackInfoShoutcast = string;
        this.owner.trackInfoDescription = this.item.description;
        // The info view starts scrolled to the top each time.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        return;
    }
}
