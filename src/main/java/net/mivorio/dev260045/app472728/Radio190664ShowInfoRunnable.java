/*
 * Runnable that shows track info from an item's title and description alone, clearing the owner's
 * pending lookup state and then opening dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio190664ShowInfoRunnable
    implements Runnable
{

    Radio190664ShowInfoRunnable(Radio190664 radio190664, AudioItem audioitem)
    {
        owner = radio190664;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings so values from an earlier
        // track are not shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio190664 owner;
    final AudioItem item;
}
