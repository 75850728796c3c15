/*
 * Callback that clears the pending info request, fills the activity's track-info fields from the
 * item plus the given track info, resets scrolling and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100314TrackInfoCallback implements TrackInfoCallback {
	final Radio100314 radio;
	final AudioItem item;	
		Radio100314TrackInfoCallback(Radio100314 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null result falls back to empty strings, so the dialog never shows artist, album or
		// year left from an earlier item.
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
