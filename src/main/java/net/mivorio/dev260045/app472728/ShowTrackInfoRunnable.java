/*
 * Shows track info built only from the item's own title and description: it clears the owner's
 * pending lookup, blanks the artist, album, year and shoutcast fields, resets the scroll, and
 * swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio100396 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio100396 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
