package net.mivorio.dev260045.app472728;

final class Radio100318TrackInfoCallback implements TrackInfoCallback {
	final Radio100318 this$0;
	final AudioItem item;

	Radio100318TrackInfoCallback(Radio100318 radio, AudioItem audioitem) {
		this.this$0 = radio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from a previously shown track do
		// not carry over.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for a plain track lookup.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
