/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio171487ErrorRunnable implements Runnable {
	private final Radio171487 activity;

	Radio171487ErrorRunnable(Radio171487 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
