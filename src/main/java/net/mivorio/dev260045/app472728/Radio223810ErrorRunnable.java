/*
 * Closes progress dialog 3 on the given Radio223810 and shows a long toast that track info could
 * not be fetched.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

// Used inside Radio223810.
final class Radio223810ErrorRunnable implements Runnable {
	final Radio223810 radio;

	Radio223810ErrorRunnable(Radio223810 radio) {
		this.radio = radio;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
