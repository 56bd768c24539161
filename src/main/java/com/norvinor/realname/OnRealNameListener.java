package com.norvinor.realname;

/**
 * 实名监听器
 * <p>
 * 通过实名检测后回调
 */
public interface OnRealNameListener {
    /**
     * RealNameManager drops its reference right after calling this, so each listener set on it is
     * notified at most once.
     */
    void onRealNameComplete();
}
