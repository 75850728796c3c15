/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100334$ToastFailure implements Runnable {
	final Radio100334 activity;

	Radio100334$ToastFailure(Radio100334 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
