/*
 * Stream-info listener for one item that passes shoutcast info to the owner's fetchTrackInfo and
 * keeps the text sent with error codes -1 or -3 in lastBadHtml.
 */
package net.mivorio.dev260045.app472728;

final class StreamInfoListener implements StreamInfoTask2.DialogListener {
    final Radio100306 owner;
    final AudioItem item;

    StreamInfoListener(Radio100306 radio100306, AudioItem audioItem) {
        this.owner = radio100306;
        this.item = audioItem;
        return;
    }

    @Override
    public final void onError(final String str, final int i) {
        // Any other error code is ignored and lastBadHtml keeps its earlier value.
        switch (i) {
            case -3:
            case -1:
                this.owner.lastBadHtml = str;
                return;
            default:
                break;
        }
        return;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        this.owner.fetchTrackInfo(this.item, info);
        return;
    }
}
