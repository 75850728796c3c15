/*
 * Receives a tag lookup result for one item on Radio223813: closes progress dialog 3, clears the
 * task and pending item, copies the tags into the owner's track fields and opens dialog 2 from the
 * top.
 */
package net.mivorio.dev260045.app472728;

final class Radio223813TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;

    Radio223813TrackInfoCallback(Radio223813 owner, AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;

        owner.trackTitle = item.title;

        // With a null result the three tag fields are set to empty strings.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio223813 owner;
}
