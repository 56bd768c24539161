package com.norvinor;

import android.util.Log;

/**
 * The SDK's debug log; every entry uses one shared tag.
 */
public class AiwuLog {
    private static final String TAG = "aiwu_sdk";

    /**
     * Logs at debug level only, so filter logcat by the "aiwu_sdk" tag to see every SDK entry.
     */
    public static void log(String message) {
        Log.d(TAG, message);
    }
}
