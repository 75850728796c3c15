/*
 * Runnable that shows track details without fetched stream metadata. It closes dialog 3, clears
 * the pending task and track, fills the track-info fields from the item's title and description
 * with the others blank and the scroll reset, then opens dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio223809TrackInfoFallbackRunnable
  implements Runnable
{
  final Radio223809 radio;
  final AudioItem item;

  Radio223809TrackInfoFallbackRunnable(Radio223809 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.metadataTask = null;
    this.radio.pendingTrack = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
