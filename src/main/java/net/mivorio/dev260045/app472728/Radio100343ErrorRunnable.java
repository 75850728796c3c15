/*
 * Closes dialog 3 on the given Radio100343, then shows the long unable-to-get-track-info toast; no
 * info dialog is opened.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100343ErrorRunnable implements Runnable {
    final Radio100343 owner;

    Radio100343ErrorRunnable(Radio100343 pInner) {
        this.owner = pInner;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure toast appears.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
