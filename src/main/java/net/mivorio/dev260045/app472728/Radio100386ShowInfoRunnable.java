/*
 * Runnable that fills the owning screen's track-info fields from one item, taking only its title
 * and description, and opens dialog 2. It first removes dialog 3 and clears currentTask and
 * gettingTrackInfoItem, so no request stays marked as pending.
 */
package net.mivorio.dev260045.app472728;

final class Radio100386ShowInfoRunnable implements Runnable {
    final Radio100386 radio;
    final AudioItem item;

    Radio100386ShowInfoRunnable(Radio100386 radio100386, AudioItem audioItem) {
        radio = radio100386;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same dialog as the info callback, but artist, album and year are always empty.
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.gettingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The Shoutcast text is also blanked, so nothing from an earlier lookup carries over.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
