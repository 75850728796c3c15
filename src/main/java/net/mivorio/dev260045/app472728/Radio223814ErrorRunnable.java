/*
 * Ends a failed track-info lookup on Radio223814 by removing dialog 3 and showing a long "unable
 * to get track info" toast.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio223814ErrorRunnable implements Runnable {
    final Radio223814 outer;

    Radio223814ErrorRunnable(Radio223814 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
