package com.norvinor.main.callback;

/**
 * A tap on the floating ball, run by FloatBallManager.fireCallback unless DeviceUtils.isDoubleClick()
 * returns true.
 */
public interface BallClickCallback {
    void onBallClick();
}
