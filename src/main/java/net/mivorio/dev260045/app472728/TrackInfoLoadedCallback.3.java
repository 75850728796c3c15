package net.mivorio.dev260045.app472728;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio100396 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio100396 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the task cleared before dialog 2 opens.
		this.owner.removeDialog(3);
		Radio100396.clearTrackInfoTask(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and year blank. Title and
		// description always come from the item.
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
		Radio100396.updateTrackInfoText(this.owner);
		this.owner.showingTrackInfo = true;
		// The reset runs after the fields are filled here, unlike ShowTrackInfoRunnable, which
		// resets first.
		Radio100396.resetTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
