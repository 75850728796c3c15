/*
 * Runnable that removes the radio's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio190665ErrorRunnable implements Runnable
{
    final Radio190665 radio;
    
    Radio190665ErrorRunnable(final Radio190665 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
