/*
 * Passes the outcome of one stream-info request to Radio100343 for the item it was built with. A
 * result goes to showTrackInfo; an error may record the uri.
 */
package net.mivorio.dev260045.app472728;

final class Radio100343StreamInfoListener implements StreamInfoTask2.DialogListener {
	final Radio100343 owner;
    final AudioItem item;

    Radio100343StreamInfoListener(Radio100343 pInner, AudioItem pItem) {
        this.owner = pInner;
        this.item = pItem;
    }

    @Override
    public final void onError(String html, int which) {
        // Results -3 and -1 both record the failed uri. Any other result leaves lastBadHtml unchanged.
        switch (which) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // The item captured at construction is passed on, not any later pending item.
        owner.showTrackInfo(item, info);
    }
}
