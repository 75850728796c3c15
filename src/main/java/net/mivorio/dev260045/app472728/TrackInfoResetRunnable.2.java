package net.mivorio.dev260045.app472728;

final class TrackInfoResetRunnable implements Runnable {
    final Radio120816 owner;
    final AudioItem item;

    TrackInfoResetRunnable(Radio120816 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Used when there is no lookup result: only title and description come from the item, and
     * every looked-up field is blanked.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
