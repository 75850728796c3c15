/*
 * Closes progress dialog 3 on the given Radio223813 and shows a long toast that track info is
 * unavailable.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio223813ErrorRunnable implements Runnable {

    Radio223813ErrorRunnable(Radio223813 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio223813 owner;
}
