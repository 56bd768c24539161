package com.norvinor.main.callback;

/**
 * Run by FloatBallManager.fireCallback unless DeviceUtils.isDoubleClick() returns true.
 */
public interface FinishCallback {
    void onFinish();
}
