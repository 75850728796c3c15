package net.mivorio.dev260045.app472728;

final class Radio223814$16 implements TrackInfoCallback {
    final Radio223814 outer;
    final AudioItem item;

    Radio223814$16(Radio223814 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Radio223814.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // When trackInfo is null, artist, album and year are cleared to empty strings. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio223814.access$5000(this.outer);
        // The flag is set before access$5500 and showDialog(2) run.
        this.outer.showingTrackInfo = true;
        Radio223814.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
