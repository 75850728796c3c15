/*
 * Runnable that dismisses dialog 3 on the given activity and shows a long toast saying track info
 * could not be retrieved.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100314ErrorRunnable implements Runnable {
	final Radio100314 radio;
	
		Radio100314ErrorRunnable(Radio100314 radio) {
			this.radio = radio;
		}
		@Override
		public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
