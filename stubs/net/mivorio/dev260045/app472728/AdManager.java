/*
 * Stand-in for the ad service. No ad network is part of this app, so nothing is loaded
 * and the ad container is left as it is.
 */
package net.mivorio.dev260045.app472728;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the container; the stand-in does nothing. */
    public static void loadContentAd(Context context, LinearLayout contentAdLayout) {
    }

    /** Would refresh the ads shown; the stand-in does nothing. */
    public static void refresh() {
    }
}
