/*
 * Handles a failed track-info lookup for Radio100355: dialog 3 is removed, then a long toast
 * reports that track info could not be obtained.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

 final class Radio100355ErrorRunnable implements Runnable {
	    final Radio100355 radio;

	    Radio100355ErrorRunnable(Radio100355 radio100355)
	    {
	        this.radio = radio100355;
	    }

	    @Override
	    public final void run()
	    {
	    	radio.removeDialog(3);
	        // A duration of 1 equals Toast.LENGTH_LONG.
	        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
