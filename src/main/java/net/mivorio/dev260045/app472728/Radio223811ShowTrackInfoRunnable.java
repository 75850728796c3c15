/*
 * When run, closes dialog 3, clears the pending track-info task and item on Radio223811, and fills
 * its track-info fields from the item's title and description. Artist, album, year and Shoutcast
 * text are left blank, the scroll is reset to 0, and dialog 2 is shown.
 */
package net.mivorio.dev260045.app472728;

final class Radio223811ShowTrackInfoRunnable implements Runnable {
	final Radio223811 radio;
	final AudioItem item;

	Radio223811ShowTrackInfoRunnable(Radio223811 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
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
