/*
 * Reports a failed track info lookup by removing dialog 3 and showing a long toast on the radio.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100318ErrorRunnable implements Runnable {

	final Radio100318 radio;

	Radio100318ErrorRunnable(Radio100318 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
