/*
 * Handles a failed track info lookup: removes dialog 3 from the radio, then shows a long toast
 * using the radio as context.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100326ErrorRunnable implements Runnable {
	final Radio100326 radio;

	Radio100326ErrorRunnable(Radio100326 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
