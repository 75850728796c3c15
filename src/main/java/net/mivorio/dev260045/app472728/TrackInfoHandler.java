/*
 * Receives a track-info result and fills Radio223811's track-info fields from the item and the
 * result. It then clears the pending task and item, resets the scroll, closes dialog 3 and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class TrackInfoHandler implements TrackInfoCallback {
	final Radio223811 radio;
	final AudioItem item;

	TrackInfoHandler(Radio223811 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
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
