/*
 * Reads and writes string values in the private SharedPreferences file "translate_data", fetching
 * it anew from the Context on every call.
 */
package com.norvinor.translate.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {


    public static String getPref(Context ctx, String key, String defaultValue) {
        return getPrefs(ctx).getString(key, defaultValue);
    }

    public static void putPref(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = getEditor(ctx);
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored when putPref returns; its success
        // flag is ignored.
        editor.commit();
    }

    private static SharedPreferences.Editor getEditor(Context ctx) {
        return getPrefs(ctx).edit();
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("translate_data", Context.MODE_PRIVATE);
    }

}
