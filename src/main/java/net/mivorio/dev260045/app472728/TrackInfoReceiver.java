/*
 * Callback that closes dialog 3, resets the owner's pending request and opens dialog 2 with the
 * item's title and description plus any artist, album and year from the lookup.
 */
package net.mivorio.dev260045.app472728;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Radio100306 owner;
    final AudioItem   item;

    TrackInfoReceiver(Radio100306 radio100306, AudioItem audioItem) {
        this.owner = radio100306;
        this.item = audioItem;
        return;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        String string = "";
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty instead of null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = string = "";
            this.owner.trackInfoAlbum = string;
            this.owner.trackInfoYear = string;
        }
        // The shoutcast field is always empty: string starts as "" and the else branch sets it to
        // "" again.
        this.owner.trackInfoShoutcast = string;
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        return;
    }
}
