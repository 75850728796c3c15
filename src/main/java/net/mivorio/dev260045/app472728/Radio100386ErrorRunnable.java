/*
 * Runnable that removes dialog 3 from the owning screen, then shows a long toast reporting that
 * track info could not be fetched.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100386ErrorRunnable implements Runnable {
    final Radio100386 radio;

    Radio100386ErrorRunnable(Radio100386 radio100386) {
        radio = radio100386;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
