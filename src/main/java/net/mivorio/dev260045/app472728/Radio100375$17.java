package net.mivorio.dev260045.app472728;

final class Radio100375$17 implements Runnable {
    final Radio100375 radio;
    final AudioItem item;

    Radio100375$17(Radio100375 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed rather than dismissed, so showDialog builds it afresh the next time.
        radio.removeDialog(3);
        Radio100375.access$5300(radio);

        Radio100375.access$5500(radio);

        // Only the item's own title and description are known; every other field is blanked.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio100375.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
