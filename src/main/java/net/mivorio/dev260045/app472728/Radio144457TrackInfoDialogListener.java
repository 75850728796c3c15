package net.mivorio.dev260045.app472728;

// Listener for a stream info request: remembers urls that failed and shows the track info

final class Radio144457TrackInfoDialogListener implements
		StreamInfoTask2.DialogListener
{
	final Radio144457 context;
	final AudioItem audioItem;

	Radio144457TrackInfoDialogListener(Radio144457 context, AudioItem audioItem)
	{
		this.context = context;
		this.audioItem = audioItem;
	}

	// mark url as bad if it failed

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 store the url in lastBadUrl. Any other code is ignored.
		switch (code)
		{
			case -3:
			case -1:
				context.lastBadUrl = url;
				break;
		}

	}

	// show the track info with the shoutcast info

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
	{
		context.showTrackInfo(audioItem, shoutcastInfo);
	}
}
