/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Radio100306 owner;

	TrackInfoFailedTask(Radio100306 radio100306) {
		this.owner = radio100306;
		return;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
