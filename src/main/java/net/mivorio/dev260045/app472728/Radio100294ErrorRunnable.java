/*
 * Runnable that, when run, removes dialog 3 on the given Radio100294 activity and shows a long
 * toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100294ErrorRunnable implements Runnable {
   final Radio100294 outer;

   Radio100294ErrorRunnable(Radio100294 radio) {
      this.outer = radio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
