/*
 * Calls the given tick on the main looper every 500 ms while started, first after one interval;
 * the loop reposts itself after each tick until stop removes it.
 */
package net.mivorio.dev260045.app472728;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second while started. */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps a repeated start from running two loops at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
