/*
 * Opens the track info dialog for one item without fetched details. It removes dialog 3, clears
 * infoTask and pendingTrackInfoItem, copies the title and description, blanks the other fields,
 * and resets scroll to 0.
 */
package net.mivorio.dev260045.app472728;

final class Radio100326ShowInfoRunnable implements Runnable {
	final Radio100326 radio;
	final AudioItem item;

	Radio100326ShowInfoRunnable(Radio100326 radio, AudioItem audio) {
		this.radio = radio;
		this.item = audio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingTrackInfoItem = null;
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
