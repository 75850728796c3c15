/*
 * Ends a failed track-info lookup on Radio253130 by removing dialog 3 and showing a long "unable
 * to get track info" toast.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio253130ErrorRunnable implements Runnable {
    final Radio253130 activity;

    Radio253130ErrorRunnable(Radio253130 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
