package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio100386ErrorRunnable implements Runnable {
    final /* synthetic */ Radio100386 this$0;

    Radio100386ErrorRunnable(Radio100386 radio100386) {
        this$0 = radio100386;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
