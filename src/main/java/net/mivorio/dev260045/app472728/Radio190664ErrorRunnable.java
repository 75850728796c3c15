/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app472728;

import android.widget.Toast;

final class Radio190664ErrorRunnable
    implements Runnable
{

    Radio190664ErrorRunnable(Radio190664 radio190664)
    {
        owner = radio190664;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio190664 owner;
}
