/*
 * Receives tag metadata for one AudioItem and publishes it on Radio100375. It removes dialog 3 and
 * ends the pending request by clearing infoTask and pendingItem. It copies the item's title and
 * description, takes artist, album and year from the result, blanks the stream text, resets the
 * scroll and shows dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100375TrackInfoCallback implements TrackInfoCallback {
    final Radio100375 radio;
    final AudioItem item;

    Radio100375TrackInfoCallback(Radio100375 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);

        radio.infoTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, but with empty artist, album and year rows.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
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
