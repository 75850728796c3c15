package net.mivorio.dev260045.app472728;

/**
 * Shows dialog 2 with only the item's title and description; all track fields are empty.
 */
final class Radio100399$17 implements Runnable {
	final Radio100399 activity;
	final AudioItem item;

	Radio100399$17(Radio100399 activity, AudioItem audioItem) {
		this.item = audioItem;
		this.activity = activity;
	}

	@Override
	public final void run() {
        this.activity.removeDialog(3);
		Radio100399.clearTrackInfoRequest(this.activity);
        Radio100399.dismissInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoTrackTitle = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Radio100399.updateInfoText(this.activity);
        this.activity.infoDialogRequested = true;
		this.activity.showDialog(2);
	}
}
