/*
 * Handles a finished track-info lookup by filling the owner's trackInfo fields, then swapping
 * dialog 3 for dialog 2. Title and description always come from the item. Artist, album and year
 * come from the info, or become empty strings when the info is null. The Shoutcast field is always
 * cleared, the pending task and item are dropped, and the scroll is reset.
 */
package net.mivorio.dev260045.app472728;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio100339 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio100339 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
