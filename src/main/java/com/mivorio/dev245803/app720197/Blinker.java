/*
 * Repeats a tick on the main looper: start() clears any pending post and schedules the first run
 * one interval later, and each run calls the tick and then reposts itself.
 */
package com.mivorio.dev245803.app720197;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start() until stop().
 */
public final class Blinker {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeater;

    public Blinker(final Runnable tick) {
        repeater = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first makes a second start() restart the timer instead of adding a second chain
        // of posts.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
