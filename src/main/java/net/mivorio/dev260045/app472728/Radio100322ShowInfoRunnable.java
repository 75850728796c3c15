/*
 * Shows one item's info dialog with no fetched details. It removes dialog 3, clears trackInfoTask
 * and trackInfoItem, sets the title and description from the item, blanks artist, album, year and
 * Shoutcast, and then opens dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100322ShowInfoRunnable
    implements Runnable
{

    Radio100322ShowInfoRunnable(Radio100322 radio100322, AudioItem audioitem)
    {
        radio = radio100322;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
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

    final Radio100322 radio;
    final AudioItem item;
}
