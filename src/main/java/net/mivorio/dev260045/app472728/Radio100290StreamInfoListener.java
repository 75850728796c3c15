/*
 * Handles stream info results for one stored item: Shoutcast info goes to the radio's
 * showTrackInfo, and errors only record their text.
 */
package net.mivorio.dev260045.app472728;

final class Radio100290StreamInfoListener implements StreamInfoTask2.DialogListener {
    @Override
    public final void onError(String value, int which)
    {
        // Only -3 and -1 put the text in lastBadHtml, replacing any earlier value; other codes
        // change nothing.
        switch (which) {
            case -3:
            case -1:
                radio.lastBadHtml = value;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    final Radio100290 radio;
    final AudioItem item;

    Radio100290StreamInfoListener(Radio100290 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }
}
