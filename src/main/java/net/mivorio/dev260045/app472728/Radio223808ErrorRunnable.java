package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio223808ErrorRunnable
  implements Runnable
{
  final Radio223808 this$0;

  Radio223808ErrorRunnable(Radio223808 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
