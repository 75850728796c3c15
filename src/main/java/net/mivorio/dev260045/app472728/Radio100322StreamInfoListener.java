/*
 * Relays the results of a stream info lookup for one item. Shoutcast info goes with the stored
 * item to the radio's showTrackInfo, and error text may be stored as lastBadUrl.
 */
package net.mivorio.dev260045.app472728;

final class Radio100322StreamInfoListener
    implements StreamInfoTask2.DialogListener
{

    Radio100322StreamInfoListener(Radio100322 radio100322, AudioItem audioitem)
    {
        radio = radio100322;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the failed uri in lastBadUrl; other codes are ignored.
        if (i == -3 || i == -1)
        {
            radio.lastBadUrl = s;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    final Radio100322 radio;
    final AudioItem item;
}
