/*
 * Opens the track info dialog for an item without fetched details. It closes dialog 3, clears the
 * pending lookup, sets title and description from the item, blanks the other fields and shows
 * dialog 2 scrolled to the top.
 */
package net.mivorio.dev260045.app472728;

final class TrackInfoResetRunnable implements Runnable {
	final Radio100367 radio;
	final AudioItem item;
	TrackInfoResetRunnable(Radio100367 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.gettingTrackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
