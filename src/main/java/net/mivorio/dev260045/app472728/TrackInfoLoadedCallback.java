package net.mivorio.dev260045.app472728;

/**
 * Fills the owner's track info fields from the loaded info and shows dialog 2. The old values are
 * cleared first so nothing from a previous track remains.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio100339 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio100339 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.nullifyTrackInfo();
        owner.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked rather than left null.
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
        // Label positions are computed only after every field is set, because they depend on the
        // new text.
        owner.getInfoLabelPositions();
        owner.showingTrackInfo = true;
        owner.rememberLastScrollOffsets();
        owner.showDialog(2);
    }

}
