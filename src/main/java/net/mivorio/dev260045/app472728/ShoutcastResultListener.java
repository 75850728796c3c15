package net.mivorio.dev260045.app472728;

/**
 * Remembers the URL reported with status -3 or -1 and hands received
 * Shoutcast info on to the owning activity.
 */
final class ShoutcastResultListener implements StreamInfoTask2.DialogListener {
    final Radio100339 owner;
    final AudioItem item;

    ShoutcastResultListener(Radio100339 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 record the URL. Every other status is ignored.
        switch (status) {
            case -3:
            case -1: {
                owner.lastBadUrl = url;
                return;
            }
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

}
