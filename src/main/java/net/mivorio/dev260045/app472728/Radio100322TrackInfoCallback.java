/*
 * Applies a finished track info lookup for one item. It removes dialog 3, clears trackInfoTask and
 * trackInfoItem, copies the title and description from the item and the artist, album and year
 * from the result, and then opens dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100322TrackInfoCallback
    implements TrackInfoCallback
{

    Radio100322TrackInfoCallback(Radio100322 radio100322, AudioItem audioitem)
    {
        radio = radio100322;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // With a null result the three detail fields become empty strings.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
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

    final Radio100322 radio;
    final AudioItem item;
}
