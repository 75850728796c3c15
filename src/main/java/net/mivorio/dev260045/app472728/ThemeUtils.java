package net.mivorio.dev260045.app472728;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours of a theme that a screen names through a theme attribute. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style the attribute names in the context's theme, or 0 when it names none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, 0xffffffff);
    }

    /** The theme's colour for controls, or the fallback. */
    public static int getTintColor(Context themed, int fallbackColor) {
        return color(themed, android.support.v7.appcompat.R.attr.colorControlNormal, fallbackColor);
    }

    private static int color(Context themed, int attr, int fallbackColor) {
        android.content.res.TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
