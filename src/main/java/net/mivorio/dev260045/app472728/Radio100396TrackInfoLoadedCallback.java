/*
 * Finishes a track-info lookup: it removes dialog 3, clears the owner's pending task and item,
 * fills the owner's track-info fields from the item and result, resets the scroll, and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100396TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio100396 owner;
	final AudioItem item;

	Radio100396TrackInfoLoadedCallback(Radio100396 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
