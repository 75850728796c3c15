package net.mivorio.dev260045.app472728;

final class Radio100322$15
    implements TrackInfoDialog.TrackInfoDialogOnTaskListener
{

    Radio100322$15(Radio100322 radio100322, AudioItem audioitem)
    {
        this$0 = radio100322;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo1 shoutcastinfo)
    {
        // Hands the result on together with the item captured when this listener was created.
        Radio100322.access$3100(this$0, item, shoutcastinfo);
    }

    final Radio100322 this$0;
    final AudioItem item;
}
