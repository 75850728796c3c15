/*
 * Ends a track-info request on Radio100375 using only the AudioItem. It removes dialog 3 and
 * clears infoTask and pendingItem. It then fills the dialog fields with the item's title and
 * description, sets artist, album, year and stream text to empty strings, and shows dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100375ShowInfoRunnable implements Runnable {
    final Radio100375 radio;
    final AudioItem item;

    Radio100375ShowInfoRunnable(Radio100375 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
