/*
 * Turns a TrackInfo result for one AudioItem into Radio100382's track-info fields and shows dialog
 * 2. Before that it removes dialog 3 and clears trackInfoTask and pendingTrackItem. The item
 * supplies the title and description, and a null result leaves artist, album and year empty.
 */
package net.mivorio.dev260045.app472728;

final class Radio100382TrackInfoCallback implements TrackInfoCallback {
	
	private final Radio100382 radio;
	private final AudioItem item;
	
	Radio100382TrackInfoCallback(Radio100382 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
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
