package net.mivorio.dev260045.app472728;

final class Radio100386$17 implements Runnable {
    final /* synthetic */ Radio100386 this$0;
    final /* synthetic */ AudioItem val$ai;

    Radio100386$17(Radio100386 radio100386, AudioItem audioItem) {
        this$0 = radio100386;
        val$ai = audioItem;
    }

    @Override
    public final void run() {
        // Same dialog as the info callback, but artist, album and year are always empty.
        this$0.removeDialog(3);
        Radio100386.access$5300(this$0);
        Radio100386.access$5500(this$0);
        this$0.trackInfoTitle = val$ai.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        Radio100386.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
