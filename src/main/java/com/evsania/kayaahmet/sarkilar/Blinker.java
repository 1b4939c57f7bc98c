package com.evsania.kayaahmet.sarkilar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start and stop.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starting a running blinker does nothing, so repeated Paused broadcasts keep one loop. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
