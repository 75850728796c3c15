/*
 * Reports a failed track info lookup: removes dialog 3 from the radio, then shows a long toast.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100290ErrorRunnable implements Runnable
{
    final Radio100290 radio;

    Radio100290ErrorRunnable(Radio100290 activity)
    {
        this.radio = activity;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        // The radio also serves as the Toast context.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
