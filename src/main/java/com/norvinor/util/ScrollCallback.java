package com.norvinor.util;

import android.content.Context;

/**
 * The host for ScrollRunner. It supplies the context and queues the runner's frames through post
 * and removeCallbacks, as a View does.
 */
public interface ScrollCallback {

    Context getContext();

    void onScrollChanged(int lastX, int lastY, int currX, int currY);

    void onScrollFinished();

    boolean removeCallbacks(Runnable action);

    boolean post(Runnable action);
}
