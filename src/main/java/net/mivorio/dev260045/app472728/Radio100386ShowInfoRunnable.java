package net.mivorio.dev260045.app472728;

final class Radio100386ShowInfoRunnable implements Runnable {
    final /* synthetic */ Radio100386 this$0;
    final /* synthetic */ AudioItem val$ai;

    Radio100386ShowInfoRunnable(Radio100386 radio100386, AudioItem audioItem) {
        this$0 = radio100386;
        val$ai = audioItem;
    }

    @Override
    public final void run() {
        // Same dialog as the info callback, but artist, album and year are always empty.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = val$ai.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
