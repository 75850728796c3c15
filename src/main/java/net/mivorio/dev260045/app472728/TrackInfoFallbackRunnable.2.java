package net.mivorio.dev260045.app472728;

/**
 * Shows the track info dialog with only the item's title and description. Every other field is
 * blank.
 */
final class TrackInfoFallbackRunnable
  implements Runnable
{
  final Radio223809 radio;
  final AudioItem item;

  TrackInfoFallbackRunnable(Radio223809 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio223809.access$5300(this.radio);
    Radio223809.access$5500(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio223809.access$5000(this.radio);
    // Set before showDialog(2), as in TrackInfoCallbackListener.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
