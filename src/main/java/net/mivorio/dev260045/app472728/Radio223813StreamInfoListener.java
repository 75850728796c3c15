package net.mivorio.dev260045.app472728;

/**
 * Listener for stream info results of an audio item
 */
final class Radio223813StreamInfoListener implements StreamInfoTask2.DialogListener {

    final AudioItem item;

    Radio223813StreamInfoListener(Radio223813 owner, AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    /**
     * Receive stream info when ready
     * {@inheritDoc}
     */
    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    /**
     * Receive error result when ready
     * {@inheritDoc}
     */
    @Override
    public final void onError(final String error, int errorNum) {
        // Only error codes -3 and -1 keep the failed uri as lastBadHtml. Other errors are dropped.
        if ((errorNum == -3) || (errorNum == -1)) {
            owner.lastBadHtml = error;
        }
    }

    final Radio223813 owner;
}
