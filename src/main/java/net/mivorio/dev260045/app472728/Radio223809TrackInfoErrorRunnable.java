/*
 * Runnable that closes dialog 3 on Radio223809 and shows a long toast saying the track information
 * could not be fetched.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio223809TrackInfoErrorRunnable
  implements Runnable
{
  final Radio223809 radio;

  Radio223809TrackInfoErrorRunnable(Radio223809 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
