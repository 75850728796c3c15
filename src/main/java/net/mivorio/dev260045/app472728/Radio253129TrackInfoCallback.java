/*
 * Receives the StreamInfoTask result for one AudioItem on the UI thread. It fills the track-info
 * fields of Radio253129 from that result and opens dialog 2, after removing dialog 3 and clearing
 * currentTask and pendingItem.
 */
package net.mivorio.dev260045.app472728;

final class Radio253129TrackInfoCallback implements TrackInfoCallback {
	final Radio253129 radio;
	final AudioItem item;

	Radio253129TrackInfoCallback(final Radio253129 radioFinal, final AudioItem itemFinal) {
		this.radio = radioFinal;
		this.item = itemFinal;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.currentTask = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// When the tags could not be read, info is null, so artist, album and year become empty
		// strings instead.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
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
