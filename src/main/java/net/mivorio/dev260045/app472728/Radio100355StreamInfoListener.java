/*
 * Relays a stream info lookup for one item back to Radio100355. A result goes to
 * showTrackInfoDialog with the item. An error with code -3 or -1 records its text in lastBadHtml,
 * and any other code is dropped.
 */
package net.mivorio.dev260045.app472728;

final class Radio100355StreamInfoListener

    implements StreamInfoTask2.DialogListener
{

    final Radio100355 radio;
    final AudioItem item;

    Radio100355StreamInfoListener(Radio100355 radio100355, AudioItem audioitem)
    {
        this.radio = radio100355;
        this.item = audioitem;
    }

	@Override
	public final void onError(String html_, int responseCode_)
    {
		switch (responseCode_) {
		case -3:
		case -1:
			radio.lastBadHtml = html_;
			break;
		default:
			break;
		}
	}

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfoDialog(item, shoutcastinfo);
    }
}
