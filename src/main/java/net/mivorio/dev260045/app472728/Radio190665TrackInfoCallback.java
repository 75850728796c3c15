/*
 * Callback that completes a track info lookup: it removes dialog 3, clears the radio's loader and
 * pending track, fills the trackInfo fields from the item and the lookup result, resets scrolling
 * and opens dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio190665TrackInfoCallback implements TrackInfoCallback
{
    final Radio190665 radio;
    final AudioItem item;
    
    Radio190665TrackInfoCallback(final Radio190665 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoLoader = null;
        this.radio.pendingTrack = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared, because this callback receives no shoutcast data.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
