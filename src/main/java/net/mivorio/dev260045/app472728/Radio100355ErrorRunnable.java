package net.mivorio.dev260045.app472728;

import android.widget.Toast;

 final class Radio100355ErrorRunnable implements Runnable {
	    final Radio100355 this$0;

	    Radio100355ErrorRunnable(Radio100355 radio100355)
	    {
	        this.this$0 = radio100355;
	    }

	    @Override
	    public final void run()
	    {
	    	this$0.removeDialog(3);
	        // A duration of 1 equals Toast.LENGTH_LONG.
	        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	    }
	}
