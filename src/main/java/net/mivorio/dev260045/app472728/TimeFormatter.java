package net.mivorio.dev260045.app472728;

import java.util.Locale;

/** Elapsed time in the "m:ss" style, "h:mm:ss" from an hour on. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Example: 83000 ms is "1:23". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
