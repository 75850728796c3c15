package net.mivorio.dev260045.app472728;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields are left blank.
 */
final class Radio190664$17
    implements Runnable
{

    Radio190664$17(Radio190664 radio190664, AudioItem audioitem)
    {
        owner = radio190664;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio190664.hideTrackInfoProgress(owner);
        Radio190664.resetTrackInfoFields(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio190664.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio190664 owner;
    final AudioItem item;
}
