package net.mivorio.dev260045.app472728;

final class Radio100294$15 implements ShoutcastDialog.DialogListener {
   final Radio100294 outer;
   final AudioItem item;

   Radio100294$15(Radio100294 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onDialogResult(String text, int button) {
      // Only buttons -3 and -1 keep the entered text; any other button leaves dialogText as it
      // was.
      switch(button) {
      case -3:
      case -1:
         this.outer.dialogText = text;
      default:
      }
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info) {
      Radio100294.access$3100(this.outer, this.item, info);
   }
}
