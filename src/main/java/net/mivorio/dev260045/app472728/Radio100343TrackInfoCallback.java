/*
 * Delivers a tag lookup result for one item into Radio100343's track-info fields, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item, and artist, album and
 * year come from the result.
 */
package net.mivorio.dev260045.app472728;

final class Radio100343TrackInfoCallback implements TrackInfoCallback {
	final Radio100343 owner;
	final AudioItem item;
	
	Radio100343TrackInfoCallback(Radio100343 radio100343, AudioItem item) {
		owner = radio100343;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
