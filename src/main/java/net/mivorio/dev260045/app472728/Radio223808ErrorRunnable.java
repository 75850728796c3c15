/*
 * When run, it removes dialog 3 from the activity, then shows a long toast saying track info could
 * not be fetched.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio223808ErrorRunnable
  implements Runnable
{
  final Radio223808 radio;

  Radio223808ErrorRunnable(Radio223808 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
