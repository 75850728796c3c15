/*
 * Passes stream info results to the activity: shoutcast info opens the track info view for the
 * item, while an error with code -3 or -1 stores its tag in lastBadHtml.
 */
package net.mivorio.dev260045.app472728;

final class ShoutcastListener implements StreamInfoTask2.DialogListener
{
	final Radio100359 radio;
	final AudioItem item;

	ShoutcastListener(Radio100359 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String tag, int which)
	{
		if ((which == -3 || which == -1))
		{
			radio.lastBadHtml = tag;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}
}
