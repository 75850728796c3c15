/*
 * When run, it closes dialog 3, drops the activity's info task and pending item, and fills the
 * track fields from the item's title and description.
 */
package net.mivorio.dev260045.app472728;

final class Radio223808ShowInfoRunnable
  implements Runnable
{
  final Radio223808 radio;
  final AudioItem item;

  Radio223808ShowInfoRunnable(Radio223808 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.pendingItem = null;
    this.radio.trackTitle = this.item.title;
    // Blanked so that no details from a previous track stay visible.
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    // The scroll offset goes back to 0, so the text starts at its top.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
