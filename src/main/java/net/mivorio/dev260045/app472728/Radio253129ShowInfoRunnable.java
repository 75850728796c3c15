/*
 * Opens the track-info dialog for an AudioItem using only its title and description. It removes
 * dialog 3, clears currentTask and pendingItem, blanks artist, album, year and SHOUTcast text,
 * resets the scroll offset to 0 and shows dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio253129ShowInfoRunnable implements Runnable {
	final Radio253129 radio;
	final AudioItem item;

	Radio253129ShowInfoRunnable(final Radio253129 radioFinal, final AudioItem itemFinal) {
		this.radio = radioFinal;
		this.item = itemFinal;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.currentTask = null;
		this.radio.pendingItem = null;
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
