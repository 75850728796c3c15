/*
 * Passes StreamInfoTask2 results for one AudioItem back to Radio100375. Stream info reaches
 * showTrackInfo together with that item, while errors can only change the activity's lastBadHtml
 * field. It holds no state beyond the two references given at construction.
 */
package net.mivorio.dev260045.app472728;

final class Radio100375StreamInfoListener implements StreamInfoTask2.DialogListener {
    final Radio100375 radio;
    final AudioItem item;

    Radio100375StreamInfoListener(Radio100375 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String statusHtml, int connectionResponse)
    {
        // Only responses -3 and -1 keep the failed uri; other values leave lastBadHtml as it
        // was.
        if (connectionResponse == -3
                || connectionResponse == -1)
            radio.lastBadHtml = statusHtml;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        radio.showTrackInfo(item, shoutcastInfo);
    }
}
