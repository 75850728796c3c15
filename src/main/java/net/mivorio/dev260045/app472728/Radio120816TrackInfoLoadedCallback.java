/*
 * Receives the result of a track info lookup and shows it on the owner: dialog 3 is removed, the
 * pending loader and item are cleared, and dialog 2 opens.
 */
package net.mivorio.dev260045.app472728;

final class Radio120816TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio120816 owner;
    final AudioItem item;

    Radio120816TrackInfoLoadedCallback(Radio120816 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The owner fields are filled before showDialog, so the dialog opens with the new values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingLoader = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast text is always cleared and the scroll position reset to the top.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
