/*
 * Closes the fetching dialog on the given activity and shows a long toast saying track info could
 * not be obtained.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100359TrackInfoErrorRunnable implements Runnable
{
	final Radio100359 radio;

	Radio100359TrackInfoErrorRunnable(Radio100359 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// 3: fetching dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
