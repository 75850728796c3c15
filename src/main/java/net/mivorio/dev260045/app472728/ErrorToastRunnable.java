/*
 * When run, closes dialog 3 on the given Radio223811 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Radio223811 radio;

    ErrorToastRunnable(Radio223811 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
