package net.mivorio.dev260045.app472728;

final class Radio253130StreamInfoListener implements StreamInfoTask2.DialogListener {
    final Radio253130 activity;
    final AudioItem item;

    Radio253130StreamInfoListener(Radio253130 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the failed uri on the activity. Other codes are
        // ignored.
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }
}
