/*
 * Applies a finished track info lookup to the radio. It removes dialog 3, clears metadataTask and
 * pendingItem, fills the info fields, and shows dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100318TrackInfoCallback implements TrackInfoCallback {
	final Radio100318 radio;
	final AudioItem item;

	Radio100318TrackInfoCallback(Radio100318 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings instead of leaving null or
		// earlier values.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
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
