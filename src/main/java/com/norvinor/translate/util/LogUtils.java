/*
 * Writes debug and error messages to Android's log under one tag, but only while the
 * TranslateManager singleton reports debugging enabled; otherwise both calls do nothing.
 */
package com.norvinor.translate.util;

import android.util.Log;

import com.norvinor.translate.TranslateManager;

public class LogUtils {

    private static final String TAG = "aiwu_translate";

    public static void logDebug(String debug) {
        if (!TranslateManager.getInstance().isDebugEnabled())
            return;
        Log.d(TAG, debug);
    }

    public static void logError(String error) {
        if (!TranslateManager.getInstance().isDebugEnabled())
            return;
        Log.e(TAG, error);
    }
}
