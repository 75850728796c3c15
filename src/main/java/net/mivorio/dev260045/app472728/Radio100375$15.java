package net.mivorio.dev260045.app472728;

final class Radio100375$15 implements StreamInfoTask2.DialogListener {
    final Radio100375 radio;
    final AudioItem item;

    Radio100375$15(Radio100375 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String statusHtml, int connectionResponse)
    {
        // Only responses -3 and -1 keep the status HTML; other values leave lastStatusHtml as it
        // was.
        if (connectionResponse == -3
                || connectionResponse == -1)
            radio.lastStatusHtml = statusHtml;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo)
    {
        // The stream info is forwarded to the activity together with the item this listener was
        // created for.
        Radio100375.access$3100(radio, item, shoutcastInfo);
    }
}
