/*
 * Listener for a stream info task: an error with code -3 or -1 saves its string in
 * owner.lastBadHtml, and shoutcast results go to owner.showTrackInfo with the stored item.
 */
package net.mivorio.dev260045.app472728;

final class Radio190664StreamInfoListener
    implements net.mivorio.dev260045.app472728.StreamInfoTask2.DialogListener
{

    Radio190664StreamInfoListener(Radio190664 radio190664, AudioItem audioitem)
    {
        owner = radio190664;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    final Radio190664 owner;
    final AudioItem item;
}
