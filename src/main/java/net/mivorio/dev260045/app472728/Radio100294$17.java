package net.mivorio.dev260045.app472728;

final class Radio100294$17 implements Runnable {
   final Radio100294 outer;
   final AudioItem item;

   Radio100294$17(Radio100294 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Same steps as the track info callback, except that every info field is emptied.
      this.outer.removeDialog(3);
      Radio100294.access$5300(this.outer);
      Radio100294.access$5500(this.outer);
      // The item title and URL are still shown, even though no track details are available.
      this.outer.infoItemTitle = this.item.title;
      this.outer.infoTitle = "";
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoComment = "";
      this.outer.infoItemUrl = this.item.url;
      Radio100294.access$5000(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
