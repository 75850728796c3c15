/*
 * Finishes a track-info lookup for one item on the radio screen. It removes the progress dialog 3
 * and clears the screen's pending task and item fields. It then copies the item's title and
 * description and the result's artist, album and year into the screen's fields, using blanks when
 * the result is null. Last, it resets the scroll position and shows dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100326TrackInfoCallback implements TrackInfoCallback {
	final Radio100326 radio;
	final AudioItem item;

	Radio100326TrackInfoCallback(Radio100326 radio, AudioItem audio) {
		this.radio = radio;
		this.item = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingTrackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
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
