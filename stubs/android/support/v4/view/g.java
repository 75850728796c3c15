/*
 * Stand-in for the obfuscated support-library name android.support.v4.view.g, which is
 * android.support.v4.view.MenuItemCompat (support library 28.0.0). Only the two calls the
 * app makes exist here; each hands on to the real MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** MenuItemCompat.expandActionView */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** MenuItemCompat.collapseActionView */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
