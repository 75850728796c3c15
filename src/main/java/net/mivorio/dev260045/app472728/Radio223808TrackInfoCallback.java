/*
 * Completes a tag lookup for one item on Radio223808: closes progress dialog 3, clears its task
 * and pending item, fills its track fields and opens dialog 2 from the top.
 */
package net.mivorio.dev260045.app472728;

final class Radio223808TrackInfoCallback implements TrackInfoCallback
{
  final Radio223808 radio;
  final AudioItem item;

  Radio223808TrackInfoCallback(Radio223808 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.pendingItem = null;
    this.radio.trackTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this.radio.trackArtist = trackInfo.artist;
      this.radio.trackAlbum = trackInfo.album;
      this.radio.trackYear = trackInfo.year;
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
