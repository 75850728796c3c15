/*
 * Runnable for a failed track-info lookup. It removes the owner's dialog 3, then shows a long
 * toast saying track info is unavailable.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio100339 owner;

    TrackInfoErrorRunnable(Radio100339 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
