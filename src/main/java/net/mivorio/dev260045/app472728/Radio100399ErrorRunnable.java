/*
 * Removes dialog 3 from the activity, then shows a long toast with the unable_to_get_track_info
 * message.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100399ErrorRunnable implements Runnable {
	final Radio100399 activity;

	Radio100399ErrorRunnable(Radio100399 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Toast duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
