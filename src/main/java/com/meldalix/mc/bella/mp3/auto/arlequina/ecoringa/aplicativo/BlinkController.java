package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second from start() until stop(). The screens use
 * it to make the elapsed time blink while paused.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            BlinkController.this.tick.run();
            BlinkController.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(final Runnable tick) {
        this.tick = tick;
    }

    /** Restarts the ticking; a second start does not double the rate. */
    public void start() {
        this.handler.removeCallbacks(this.loop);
        this.handler.postDelayed(this.loop, INTERVAL_MILLIS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
