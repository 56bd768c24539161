package com.norvinor.autoclick;

import android.content.Context;

import com.norvinor.util.PrefsUtils;

/**
 * Keeps the auto-clicker's scenarios, as the JSON text ScenarioJson writes, in the app's prefs.
 */
public class ClickDataStore {
    private static final String KEY_CLICK_DATA = "aw_click_data";

    /**
     * Replaces every saved scenario at once with the given text.
     */
    public static void saveClickData(Context context, String json) {
        PrefsUtils.putString(context, KEY_CLICK_DATA, json);
    }

    /**
     * An empty list when nothing was saved yet.
     */
    public static String loadClickData(Context context) {
        // "[]" parses as an empty JSONArray, so a first run loads no scenarios.
        return PrefsUtils.getString(context, KEY_CLICK_DATA, "[]");
    }
}
