/*
 * Passes the results of a StreamInfoTask2 for one AudioItem to Radio223814. An error code may
 * store the failed URI in lastBadHtml. The SHOUTcast info, or ShoutcastInfo.empty() after an
 * error, then goes to showTrackInfo.
 */
package net.mivorio.dev260045.app472728;

final class Radio223814StreamInfoListener implements StreamInfoTask2.DialogListener {
    final Radio223814 outer;
    final AudioItem item;

    Radio223814StreamInfoListener(Radio223814 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String result, int which) {
        // Codes -1 (I/O error or non-200 status) and -3 (page not in 7.html format) store the
        // failed URI. Code -2 and any other code leave lastBadHtml as it was.
        switch (which) {
            case -3:
            case -1:
                this.outer.lastBadHtml = result;
                return;
            default:
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        // Passes the resolved info to showTrackInfo together with the item captured at construction.
        this.outer.showTrackInfo(this.item, result);
    }
}
