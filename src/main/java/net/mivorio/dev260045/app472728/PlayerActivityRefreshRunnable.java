/*
 * Fallback that opens dialog 2 for one AudioItem using only its title and description. It first
 * removes dialog 3 and clears the pending lookup, then blanks artist, album, year and shoutcast
 * and resets scrolling.
 */
package net.mivorio.dev260045.app472728;

final class PlayerActivityRefreshRunnable implements Runnable
{
    final Radio100392 radio;
    final AudioItem item;

    PlayerActivityRefreshRunnable(Radio100392 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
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
