package com.norvinor.util;

import android.view.View;

/**
 * Posts itself to a view at most once until it runs or is cancelled. postDelayedOnce calls made in
 * between are ignored, so the first delay wins.
 */
public abstract class PendingRunnable implements Runnable {

    private boolean pending = false;

    public void postDelayedOnce(View view, int delay) {
        if (pending) {
            return;
        }

        view.postDelayed(this, delay);
        pending = true;
    }

    public void cancelPending(View view) {
        pending = false;
        view.removeCallbacks(this);
    }

    @Override
    public final void run() {
        doWork();
        // pending is cleared only after doWork, so a postDelayedOnce call made inside doWork is
        // ignored.
        pending = false;
    }

    public abstract void doWork();
}
