/*
 * Fills a Radio100371's track info fields from an AudioItem's title and description alone,
 * blanking the others. It also clears the pending task and item, then removes one dialog and shows
 * another.
 */
package net.mivorio.dev260045.app472728;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio100371 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio100371 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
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
