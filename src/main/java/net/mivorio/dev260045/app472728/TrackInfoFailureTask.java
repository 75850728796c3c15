package net.mivorio.dev260045.app472728;

import android.widget.Toast;

/**
 * Runnable-based tag refresh callback that handles task failures.
 */
final class TrackInfoFailureTask implements Runnable {
	/**
	 * Reference to the parent.
	 */
	private final Radio100310 radio;

	/**
	 * Constructs {@code TrackInfoFailureTask} object.
	 * @param radio - {@link Radio100310} to notify upon failure.
	 */
	TrackInfoFailureTask(Radio100310 radio) {
		this.radio = radio;
	}

	/**
	 * Displays error message and removes progress dialog.
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay open after a failure. The
		// parent serves as the Context for the toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
