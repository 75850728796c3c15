/*
 * Receives the outcome of a StreamInfoTask2 lookup for one AudioItem. A result goes to
 * radio.showTrackInfo, and only error codes -3 and -1 record the path in radio.lastBadHtml.
 */
package net.mivorio.dev260045.app472728;

final class PlayerActivityPathListener implements StreamInfoTask2.DialogListener
{
    final Radio100392 radio;
    final AudioItem item;

    PlayerActivityPathListener(Radio100392 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String path, int error)
    {
        if (error == -3 ||
            error == -1)
            radio.lastBadHtml = path;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result)
    {
        radio.showTrackInfo(item, result);
    }
}
