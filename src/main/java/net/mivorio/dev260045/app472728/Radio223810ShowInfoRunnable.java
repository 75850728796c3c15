/*
 * Shows track info from the item alone: closes progress dialog 3, drops the owner's task and
 * pending item, sets title and description, empties tag and stream fields, resets the scroll and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app472728;

// Used inside Radio223810.
final class Radio223810ShowInfoRunnable implements Runnable {
	final Radio223810 radio;
	final AudioItem item;

	Radio223810ShowInfoRunnable(Radio223810 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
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
