package net.mivorio.dev260045.app472728;

final class Radio100386StreamInfoListener implements StreamInfoTask2.DialogListener {
    final Radio100386 radio;
    final AudioItem val$ai;

    Radio100386StreamInfoListener(Radio100386 radio100386, AudioItem audioItem) {
        radio = radio100386;
        val$ai = audioItem;
    }

    @Override
    public final void onError(String html, int resultCode) {
        switch (resultCode) {
            // Both error codes fall through and keep the failed uri in lastBadHtml; all other
            // codes are ignored.
            case -3:
            case -1:
                radio.lastBadHtml = html;
            default:
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        radio.showTrackInfoDialog(val$ai, info);
    }
}
