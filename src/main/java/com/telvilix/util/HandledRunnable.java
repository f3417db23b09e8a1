/*
 * Lets a Runnable schedule itself on one shared main-looper Handler. cancel removes every pending
 * post of this instance.
 */
package com.telvilix.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Runnable posted to the main thread, so run() may touch views.
 */
public abstract class HandledRunnable implements Runnable {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs once after the delay; a run still pending from an earlier call is dropped first.
     */
    public void executeSingular(long delayMs) {
        cancel();
        executeDelayed(delayMs);
    }

    public void executeDelayed(long delayMs) {
        // Without a prior cancel, repeated calls queue several runs of the same instance.
        sHandler.postDelayed(this, delayMs);
    }

    public void cancel() {
        sHandler.removeCallbacks(this);
    }
}
