package net.mivorio.dev260045.app472728;

final class Radio100294StreamInfoListener implements StreamInfoTask2.DialogListener {
   final Radio100294 outer;
   final AudioItem item;

   Radio100294StreamInfoListener(Radio100294 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onError(String text, int button) {
      // Only buttons -3 and -1 keep the entered text; any other button leaves lastBadHtml as it
      // was.
      switch(button) {
      case -3:
      case -1:
         this.outer.lastBadHtml = text;
      default:
      }
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info) {
      this.outer.showTrackInfo(this.item, info);
   }
}
