/*
 * Opens dialog 2 using only the item's own title and description. It first removes dialog 3 and
 * clears the owner's pending task and item. Artist, album, year and Shoutcast are blanked, and the
 * scroll is reset to the top.
 */
package net.mivorio.dev260045.app472728;

final class TrackInfoFallback implements Runnable {
    final Radio100339 owner;
    final AudioItem item;

    TrackInfoFallback(Radio100339 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
