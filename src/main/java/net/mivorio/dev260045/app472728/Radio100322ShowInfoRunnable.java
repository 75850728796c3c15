package net.mivorio.dev260045.app472728;

final class Radio100322ShowInfoRunnable
    implements Runnable
{

    Radio100322ShowInfoRunnable(Radio100322 radio100322, AudioItem audioitem)
    {
        this$0 = radio100322;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        // Only the title and description are known here; the other fields are blanked so earlier
        // values do not show.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio100322 this$0;
    final AudioItem item;
}
