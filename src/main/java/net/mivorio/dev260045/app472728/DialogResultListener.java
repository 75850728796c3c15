package net.mivorio.dev260045.app472728;

final class DialogResultListener implements DialogListener {
    final Radio120816 owner;
    final AudioItem item;

    DialogResultListener(Radio120816 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDialogResult(String html, int whichButton) {
        switch (whichButton) {
            // -1 and -3 match DialogInterface.BUTTON_POSITIVE and BUTTON_NEUTRAL. Any other
            // button, including negative, leaves lastHtml unchanged.
            case -3:
            case -1:
                owner.lastHtml = html;
            default:
        }
    }

    @Override
    public final void onLookupDone(final ShoutcastInfo data) {
        owner.showTrackInfo(item, data);
    }
}
