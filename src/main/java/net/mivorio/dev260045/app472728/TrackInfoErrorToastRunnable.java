/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class TrackInfoErrorToastRunnable implements Runnable {
    final Radio120816 owner;

    TrackInfoErrorToastRunnable(Radio120816 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
