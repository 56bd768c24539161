package com.norvinor.translate.net;

import com.norvinor.translate.util.LogUtils;

/**
 * Receives a text response on the request's thread. Subclasses extend onSuccess and onError; the
 * client delivers through deliver and fail.
 */
public abstract class TextCallback {

    protected void onSuccess(String data) {
        LogUtils.logDebug("request succeeded");
    }

    protected void onError(Throwable error) {
        LogUtils.logError("request failed: " + error);
    }

    /**
     * Final, so the client's calls always reach onSuccess and onError. An override that skips
     * super drops the default log line.
     */
    public final void deliver(String data) {
        onSuccess(data);
    }

    public final void fail(Throwable error) {
        onError(error);
    }
}
