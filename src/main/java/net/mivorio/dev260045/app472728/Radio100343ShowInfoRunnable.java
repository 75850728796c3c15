/*
 * Opens Radio100343's track-info dialog (id 2) for an item without tag data. It removes dialog 3,
 * clears the owner's pending task and item, and copies title and description from the item.
 * Artist, album, year and shoutcast are left empty and the scroll offset is reset to 0.
 */
package net.mivorio.dev260045.app472728;

final class Radio100343ShowInfoRunnable implements Runnable {
	final Radio100343 owner;
    final AudioItem item;

    Radio100343ShowInfoRunnable(Radio100343 pInner, AudioItem pItem) {
        this.owner = pInner;
        this.item = pItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
