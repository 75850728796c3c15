package net.mivorio.dev260045.app472728;

final class Radio223808ShowInfoRunnable
  implements Runnable
{
  final Radio223808 this$0;
  final AudioItem val$item;

  Radio223808ShowInfoRunnable(Radio223808 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackTitle = this.val$item.title;
    // Blanked so that no details from a previous track stay visible.
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
