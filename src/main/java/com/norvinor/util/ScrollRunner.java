package com.norvinor.util;

import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

/**
 * Drives a linear Scroller one frame per post. Each step is reported as a (last, current) pair so
 * the callback can apply the delta.
 */
public class ScrollRunner implements Runnable {
    private Scroller scroller;
    private ScrollCallback callback;
    private int lastX;
    private int lastY;

    public ScrollRunner(ScrollCallback callback) {
        this.callback = callback;
        scroller = new Scroller(callback.getContext(), new LinearInterpolator());
    }

    public boolean isScrolling() {
        return !scroller.isFinished();
    }

    public void startScroll(int dx, int dy, int duration) {
        startScrollFrom(0, 0, dx, dy, duration);
    }

    public void startScrollFrom(int startX, int startY, int dx, int dy, int duration) {
        scroller.startScroll(startX, startY, dx, dy, duration);
        // Removing before posting keeps a restart from leaving two copies of this runner queued.
        callback.removeCallbacks(this);
        callback.post(this);
        // Resetting to the start point makes the first frame's delta measure from it.
        this.lastX = startX;
        this.lastY = startY;
    }

    @Override
    public void run() {
        if (scroller.computeScrollOffset()) {
            int curX = scroller.getCurrX();
            int curY = scroller.getCurrY();
            callback.onScrollChanged(lastX, lastY, curX, curY);

            // Reposts itself until computeScrollOffset returns false, then reports the finish
            // once.
            callback.post(this);
            lastX = curX;
            lastY = curY;
        } else {
            callback.removeCallbacks(this);
            callback.onScrollFinished();
        }
    }
	
}
