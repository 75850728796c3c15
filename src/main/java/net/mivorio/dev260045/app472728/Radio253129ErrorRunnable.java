/*
 * Ends a failed track-info lookup on Radio253129 by removing dialog 3 and showing a long "unable
 * to get track info" toast.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio253129ErrorRunnable implements Runnable {
	final Radio253129 radio;

	Radio253129ErrorRunnable(final Radio253129 radioFinal) {
		this.radio = radioFinal;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
