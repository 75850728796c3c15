package net.mivorio.dev260045.app472728;

final class Radio100290ShowInfoRunnable implements Runnable {
    final Radio100290 radio;
    final AudioItem item;

    Radio100290ShowInfoRunnable(Radio100290 activity, AudioItem audioItem) { radio = activity; item = audioItem; }

    @Override
    public final void run()
    {
        // This is the fallback with no track info. It fills the same fields as Radio100290TrackInfoCallback,
        // with artist, year and album blank.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        // The fields are set before the ready flag and the dialog, as in the callback path.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
