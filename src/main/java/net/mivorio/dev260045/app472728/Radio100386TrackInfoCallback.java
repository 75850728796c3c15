package net.mivorio.dev260045.app472728;

final class Radio100386TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Radio100386 this$0;
    final /* synthetic */ AudioItem val$ai;

    Radio100386TrackInfoCallback(Radio100386 radio100386, AudioItem audioItem) {
        this$0 = radio100386;
        val$ai = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before anything else.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = val$ai.title;
        // A null info still shows the dialog, with empty artist, album and year.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
