/*
 * Updates the track-info state on the Radio100392 screen once a TrackInfo lookup finishes, then
 * removes dialog 3 and shows dialog 2. The title and description come from the AudioItem, and the
 * artist, album and year come from the result.
 */
package net.mivorio.dev260045.app472728;

final class PlayerActivityInfoListener implements TrackInfoCallback
{
    final Radio100392 radio;
    final AudioItem item;

    PlayerActivityInfoListener(Radio100392 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year blanked so values
        // from an earlier track are not shown.
        if (result != null)
        {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
