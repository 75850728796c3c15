/*
 * Shows dialog 2 on Radio100382 with only the AudioItem's title and description. It first removes
 * dialog 3 and clears trackInfoTask and pendingTrackItem, and it sets artist, album, year and
 * stream text to empty strings.
 */
package net.mivorio.dev260045.app472728;

final class Radio100382ShowInfoRunnable implements Runnable {

	private final Radio100382 radio;
	private final AudioItem item;
	
	Radio100382ShowInfoRunnable(Radio100382 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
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
