package net.mivorio.dev260045.app472728;

import android.widget.Toast;

// Remove the waiting dialog and show an "unable to get track info" toast

final class Radio144457TrackInfoFailedRunnable implements Runnable
{
	final Radio144457 context;
	
	Radio144457TrackInfoFailedRunnable(Radio144457 context)
	{
		this.context = context;
	}

	@Override
	public final void run()
	{
		// Only dialog 3 is removed. The track info fields are left unchanged.
		context.removeDialog(3);
  		
   		Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
