/*
 * Repeats a Runnable on the main looper every 500 ms until stopped. The running flag keeps start
 * from queuing a second loop.
 */
package com.mivorio.dev614087.app993736;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start() and stop().
 */
class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running = false;

    /**
     * Reposts itself after every tick, so the loop runs until stop removes the pending post.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting a running timer changes nothing.
     */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    /**
     * Clears the flag and drops any pending tick. A later start begins a fresh loop.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
