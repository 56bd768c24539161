/*
 * Reads and writes the translator's settings as strings through PrefsUtils, each under its own
 * key.
 */
package com.norvinor.translate;

import android.content.Context;

import com.norvinor.translate.util.PrefsUtils;

/**
 * The translator's settings: the picture-translate API's id and secret, and the result layout
 * (0 one summed text, 1 each text at its place).
 */
public class TranslatePrefs {
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_APP_SECRET = "app_secret";
    private static final String KEY_RESULT_LAYOUT = "result_layout";

    public static String getAppId(Context context) {
        // An empty string when nothing is stored.
        return PrefsUtils.getPref(context, KEY_APP_ID, "");
    }

    public static void setAppId(Context context, String appId) {
        PrefsUtils.putPref(context, KEY_APP_ID, appId);
    }

    public static String getAppSecret(Context context) {
        return PrefsUtils.getPref(context, KEY_APP_SECRET, "");
    }

    public static void setAppSecret(Context context, String appSecret) {
        PrefsUtils.putPref(context, KEY_APP_SECRET, appSecret);
    }

    public static int getResultLayout(Context context) {
        // Stored as a decimal string and parsed back; with nothing stored it is 1.
        return Integer.parseInt(PrefsUtils.getPref(context, KEY_RESULT_LAYOUT, "1"));
    }

    public static void setResultLayout(Context context, int resultLayout) {
        PrefsUtils.putPref(context, KEY_RESULT_LAYOUT, String.valueOf(resultLayout));
    }
}
