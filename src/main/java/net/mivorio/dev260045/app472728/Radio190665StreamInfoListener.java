/*
 * Listener for a stream info task on one item; shoutcast results are forwarded to
 * radio.showTrackInfo, and some error codes store their string in radio.lastBadHtml.
 */
package net.mivorio.dev260045.app472728;

final class Radio190665StreamInfoListener implements StreamInfoTask2.DialogListener
{
    final Radio190665 radio;
    final AudioItem item;
    
    Radio190665StreamInfoListener(final Radio190665 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 record the failed uri; other codes are ignored.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        // Passes the item fixed at construction, not whatever track the radio holds now.
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }
}
