/*
 * Stand-in for the obfuscated support-library name android.support.v4.content.c, which is
 * android.support.v4.content.LocalBroadcastManager (support library 28.0.0). Only the calls
 * the app makes exist here; each hands on to the real LocalBroadcastManager.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class c {

    private final LocalBroadcastManager manager;

    private c(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /** LocalBroadcastManager.getInstance */
    public static c a(Context context) {
        return new c(LocalBroadcastManager.getInstance(context));
    }

    /** LocalBroadcastManager.sendBroadcast */
    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }

    /** LocalBroadcastManager.registerReceiver */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager.unregisterReceiver */
    public void a(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }
}
