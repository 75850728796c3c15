/*
 * Receives a track-info lookup result for one Radio100355 item and shows it in dialog 2, clearing
 * the pending request first.
 */
package net.mivorio.dev260045.app472728;

final class Radio100355TrackInfoCallback

    implements TrackInfoCallback
{

    final Radio100355 radio;
    final AudioItem item;

    Radio100355TrackInfoCallback(Radio100355 radio100355, AudioItem audioitem)
    {
        this.radio = radio100355;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	// Dialog 3 is removed before dialog 2 is shown.
    	radio.removeDialog(3);
		// Both are cleared so the finished request is no longer held as pending.
		radio.infoTask = null;
		radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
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
        // A tag result carries no stream data, so the shoutcast section is always blank here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
    
    
}
