package net.mivorio.dev260045.app472728;

final class Radio100355TrackInfoCallback

    implements TrackInfoCallback
{

    final Radio100355 this$0;
    final AudioItem val$item;

    Radio100355TrackInfoCallback(Radio100355 radio100355, AudioItem audioitem)
    {
        this.this$0 = radio100355;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	// Dialog 3 is removed before dialog 2 is shown.
    	this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
    
}
