/*
 * Carries a tag lookup result for one item into Radio100351's track-info fields. It removes dialog
 * 3 and opens dialog 2 once the fields are set.
 */
package net.mivorio.dev260045.app472728;

final class Radio100351TrackInfoCallback implements TrackInfoCallback
{

    final Radio100351 radio;
    final AudioItem item;

    Radio100351TrackInfoCallback(Radio100351 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    /**
     * Every track field is overwritten before showDialog runs, so the dialog
     * never shows values left from a previous item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        // Clearing pendingTask and pendingItem before the dialog appears marks the lookup as
        // finished.
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result means no tags were read. Artist, album and year become empty strings, so
        // the dialog hides those sections instead of showing stale or null text.
        if(trackinfo != null)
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
}
