/*
 * Fills the activity's track info fields from a finished tag lookup and then swaps the progress
 * dialog (3) for the info dialog (2).
 */
package net.mivorio.dev260045.app472728;

final class Radio223809TrackInfoCallbackListener implements TrackInfoCallback {
  final Radio223809 radio;
  final AudioItem item;

  Radio223809TrackInfoCallbackListener(Radio223809 radio, AudioItem item)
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
    // The task and pending track are cleared, so the finished request is no longer held as
    // pending.
    this.radio.metadataTask = null;
    this.radio.pendingTrack = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings; title and description always
    // come from the item.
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
    this.radio.trackInfoScrollY = 0;
    // All fields are set before showDialog(2), so the dialog is built from them.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
