package net.mivorio.dev260045.app472728;

final class Radio100322TrackInfoCallback
    implements TrackInfoCallback
{

    Radio100322TrackInfoCallback(Radio100322 radio100322, AudioItem audioitem)
    {
        this$0 = radio100322;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the fields filled below.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Cleared when there is no track info, so values from the previous track are not
            // shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when dialog 2 is built.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio100322 this$0;
    final AudioItem item;
}
