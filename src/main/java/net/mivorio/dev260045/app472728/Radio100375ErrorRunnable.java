/*
 * Runnable for Radio100375 that removes dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100375ErrorRunnable implements Runnable {
    final Radio100375 radio;

    Radio100375ErrorRunnable(Radio100375 radio) {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
