/*
 * Stand-in for the obfuscated support-library name android.support.v4.content.a_2, which is
 * android.support.v4.content.ContextCompat (support library 28.0.0). Only the call the app
 * makes exists here; it hands on to the real ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    /** ContextCompat.checkSelfPermission */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
