/*
 * Completes a track info lookup for one item. It removes dialog 3, clears the outer object's
 * metadataTask and pendingItem, copies the item's title and description plus the returned year,
 * artist and album, and then shows dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio100294TrackInfoCallback implements TrackInfoCallback {
   final Radio100294 outer;
   final AudioItem item;

   Radio100294TrackInfoCallback(Radio100294 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.metadataTask = null;
      this.outer.pendingItem = null;
      this.outer.trackInfoTitle = this.item.title;
      // A null info clears year, artist and album to empty strings instead of keeping the
      // previous item's values.
      if(info != null) {
         this.outer.trackInfoYear = info.year;
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
      } else {
         this.outer.trackInfoYear = "";
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
      }

      // Shoutcast text is blanked on both branches, since this callback carries only TrackInfo.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
