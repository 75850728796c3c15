package net.mivorio.dev260045.app472728;

final class TrackInfoCallbackListener implements TrackInfoCallback {
  final Radio223809 radio;
  final AudioItem item;

  TrackInfoCallbackListener(Radio223809 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  /**
   * Removes dialog 3, fills the track info fields and shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio223809.access$5300(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio223809.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio223809.access$5500(this.radio);
    this.radio.showDialog(2);
  }
}
