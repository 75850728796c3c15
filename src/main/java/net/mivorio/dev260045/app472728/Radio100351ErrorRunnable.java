/*
 * Handles a failed lookup on Radio100351: dialog 3 is closed first, then the long error toast
 * appears, and no info dialog follows.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100351ErrorRunnable implements Runnable
{

    final Radio100351 radio;

    Radio100351ErrorRunnable(Radio100351 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
