/*
 * Closes dialog 3 on the given Radio100367 and shows a long toast saying the track info could not
 * be fetched.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100367TrackInfoErrorRunnable implements Runnable {
	final Radio100367 radio;
	Radio100367TrackInfoErrorRunnable(Radio100367 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
