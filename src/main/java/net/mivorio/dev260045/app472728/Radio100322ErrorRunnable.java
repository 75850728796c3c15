/*
 * Runnable holding a Radio100322 activity; running it removes that activity's dialog 3 and shows a
 * long toast saying track info could not be retrieved.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100322ErrorRunnable
    implements Runnable
{

    Radio100322ErrorRunnable(Radio100322 radio100322)
    {
        radio = radio100322;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio100322 radio;
}
