package net.mivorio.dev260045.app472728;

final class Radio100290$17 implements Runnable {
    final Radio100290 radio;
    final AudioItem item;

    Radio100290$17(Radio100290 Radio100290, AudioItem audioItem) { radio = Radio100290; item = audioItem; }

    @Override
    public final void run()
    {
        // This is the fallback with no track info. It fills the same fields as Radio100290$16,
        // with artist, title and album blank.
        radio.removeDialog(3);
        Radio100290.access$5300(radio);
        Radio100290.access$5500(radio);
        radio.trackInfoItemTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoTitle = "";
        radio.trackInfoAlbum = "";

        radio.trackInfoNote = "";

        radio.trackInfoItemDescription = item.description;

        Radio100290.access$5000(radio);
        // The fields are set before the ready flag and the dialog, as in the callback path.
        radio.trackInfoReady = true;
        radio.showDialog(2);
    }
}
