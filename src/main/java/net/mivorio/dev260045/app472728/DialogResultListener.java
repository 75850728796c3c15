package net.mivorio.dev260045.app472728;

final class DialogResultListener implements StreamInfoTask2.DialogListener {
    final Radio120816 owner;
    final AudioItem item;

    DialogResultListener(Radio120816 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int whichButton) {
        switch (whichButton) {
            // Only error codes -3 and -1 keep the failed uri as lastHtml. Any other code leaves
            // lastHtml unchanged.
            case -3:
            case -1:
                owner.lastHtml = html;
            default:
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo data) {
        owner.showTrackInfo(item, data);
    }
}
