/*
 * Makes the same owner updates as the track info callback does with no track info: artist, album,
 * year and shoutcast are blank, title and description come from the item, and dialog 2 opens at
 * scroll position 0.
 */
package net.mivorio.dev260045.app472728;

final class Radio120816TrackInfoResetRunnable implements Runnable {
    final Radio120816 owner;
    final AudioItem item;

    Radio120816TrackInfoResetRunnable(Radio120816 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingLoader = null;
        owner.pendingItem = null;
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
