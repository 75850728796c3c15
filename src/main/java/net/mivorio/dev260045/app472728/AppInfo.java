package net.mivorio.dev260045.app472728;

import android.content.Context;

/** The app's display name, for texts that have no track to name. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The resource id of the app's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
