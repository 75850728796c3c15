/*
 * When run, ends a track info request on the Radio100318 activity without lookup data: dialog 3 is
 * removed, then dialog 2 is shown with info built from the item alone.
 */
package net.mivorio.dev260045.app472728;

final class Radio100318ShowInfoRunnable implements Runnable {
	final Radio100318 radio;
	final AudioItem item;

	Radio100318ShowInfoRunnable(Radio100318 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// It clears all metadata except the title and description.
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 for this new info.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
