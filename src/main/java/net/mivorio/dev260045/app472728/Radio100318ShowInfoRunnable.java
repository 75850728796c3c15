package net.mivorio.dev260045.app472728;

final class Radio100318ShowInfoRunnable implements Runnable {
	final Radio100318 this$0;
	final AudioItem item;

	Radio100318ShowInfoRunnable(Radio100318 radio, AudioItem audioitem) {
		this.this$0 = radio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// It clears all metadata except the title and description.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
