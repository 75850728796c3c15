/*
 * Shows one item's track info without fetched details. It removes dialog 3, drops the pending
 * lookup state, fills the outer object's info fields with blank details, and then opens dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100294ShowInfoRunnable implements Runnable {
   final Radio100294 outer;
   final AudioItem item;

   Radio100294ShowInfoRunnable(Radio100294 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.metadataTask = null;
      this.outer.pendingItem = null;
      // The item title and description are still shown, even though no track details are available.
      this.outer.trackInfoTitle = this.item.title;
      // The four detail fields get empty strings, not null.
      this.outer.trackInfoYear = "";
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
