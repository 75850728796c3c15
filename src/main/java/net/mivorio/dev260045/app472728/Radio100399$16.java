package net.mivorio.dev260045.app472728;

final class Radio100399$16 implements TrackInfoCallback {
	final Radio100399 activity;
	final AudioItem item;

	Radio100399$16(Radio100399 activity, AudioItem audioItem) {
		this.item = audioItem;
		this.activity = activity;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Fields are set and updateInfoText runs before showDialog(2), so the dialog opens with
        // this item's text.
        this.activity.removeDialog(3);
        Radio100399.clearTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoTrackTitle = trackInfo.title;
            this.activity.infoAlbum = trackInfo.album;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoTrackTitle = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Radio100399.updateInfoText(this.activity);
        this.activity.infoDialogRequested = true;
        Radio100399.dismissInfoDialog(this.activity);
        this.activity.showDialog(2);
	}
}
