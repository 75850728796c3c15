/*
 * Ends a failed track-info lookup by removing dialog 3 on the owner and showing a long toast.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100396TrackInfoErrorRunnable implements Runnable {
	final Radio100396 owner;

	Radio100396TrackInfoErrorRunnable(Radio100396 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
