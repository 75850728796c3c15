/*
 * Runnable that removes dialog 3 from the owning screen and then shows a long toast saying track
 * info could not be fetched.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100382ErrorRunnable implements Runnable {
	
	private final Radio100382 radio;
	
	Radio100382ErrorRunnable(Radio100382 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
