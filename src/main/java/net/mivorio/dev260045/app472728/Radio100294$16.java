package net.mivorio.dev260045.app472728;

final class Radio100294$16 implements TrackInfoCallback {
   final Radio100294 outer;
   final AudioItem item;

   Radio100294$16(Radio100294 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Radio100294.access$5300(this.outer);
      this.outer.infoItemTitle = this.item.title;
      // A null info clears title, artist and album to empty strings instead of keeping the
      // previous item's values.
      if(info != null) {
         this.outer.infoTitle = info.title;
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
      } else {
         this.outer.infoTitle = "";
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
      }

      // The comment is always cleared, whether or not info was given.
      this.outer.infoComment = "";
      this.outer.infoItemUrl = this.item.url;
      Radio100294.access$5000(this.outer);
      this.outer.showingTrackInfo = true;
      Radio100294.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
