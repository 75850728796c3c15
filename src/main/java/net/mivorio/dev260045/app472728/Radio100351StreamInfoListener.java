package net.mivorio.dev260045.app472728;

/**
 * Listener for one stream-info request, bound to the item it was made for.
 */
final class Radio100351StreamInfoListener implements StreamInfoTask2.DialogListener {

    final Radio100351 radio;

    final AudioItem item;

    Radio100351StreamInfoListener(Radio100351 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the failed uri in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
