/*
 * Handles a finished track info lookup. It closes dialog 3, clears the pending task and item on
 * the Radio100367, and fills the track info fields from the result. It then shows dialog 2,
 * scrolled to the top.
 */
package net.mivorio.dev260045.app472728;

final class Radio100367TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio100367 radio;
	final AudioItem item;
	Radio100367TrackInfoLoadedCallback(Radio100367 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.gettingTrackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title; // track title is just the item title
		// A null result still opens the dialog, with only the item's title and description filled
		// and the other fields empty.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
