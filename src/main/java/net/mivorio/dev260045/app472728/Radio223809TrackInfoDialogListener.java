package net.mivorio.dev260045.app472728;

/**
 * Passes the stream info task's result back to the activity.
 */
final class Radio223809TrackInfoDialogListener implements StreamInfoTask2.DialogListener {
    final Radio223809 radio;
    final AudioItem item;

    Radio223809TrackInfoDialogListener(Radio223809 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the failed uri. Other codes leave lastBadHtml as it was.
        if ((errorCode == -3) || (errorCode == -1))
            this.radio.lastBadHtml = html;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        this.radio.startTrackInfo(this.item, info);
    }
}
