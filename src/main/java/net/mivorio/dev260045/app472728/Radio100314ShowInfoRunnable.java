/*
 * Runnable that fills the activity's track-info fields from the item alone, blanking artist,
 * album, year and Shoutcast text, clears the pending request, resets scrolling and replaces dialog
 * 3 with dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100314ShowInfoRunnable implements Runnable {
	final Radio100314 radio;
	final AudioItem item;
Radio100314ShowInfoRunnable(Radio100314 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
