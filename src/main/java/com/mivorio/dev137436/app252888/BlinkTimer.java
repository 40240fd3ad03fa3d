/*
 * Repeats a task on the main thread every 500 ms; tick reposts itself after each run, so the chain
 * goes on until stop() removes it.
 */
package com.mivorio.dev137436.app252888;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second from start() until stop(), as the blinking
 * time of a paused player.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a timer already running starts over. */
    public void start() {
        // Removing first keeps a second start() from running two chains at once; the first tick
        // comes a full interval later, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
