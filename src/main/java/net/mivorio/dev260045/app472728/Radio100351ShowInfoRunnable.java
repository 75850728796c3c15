/*
 * Shows Radio100351's track info dialog 2 for an item without metadata. It clears the pending
 * request and blanks every field except title and description.
 */
package net.mivorio.dev260045.app472728;

final class Radio100351ShowInfoRunnable implements Runnable
{

    final Radio100351 radio;
    final AudioItem item;

    Radio100351ShowInfoRunnable(Radio100351 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Each showing starts scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
