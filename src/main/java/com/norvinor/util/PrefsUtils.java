package com.norvinor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 存储sp中的数据
 */
public class PrefsUtils {

    /**
     * Writes to the "data" prefs file with commit(), which saves synchronously and blocks the
     * caller until the write is done.
     */
    public static void putString(Context con, String key, String value) {
        Editor editor = getEditor(con);
        editor.putString(key, value);
        editor.commit();
    }

    public static void putInt(Context con, String key, int value) {
        Editor editor = getEditor(con);
        editor.putInt(key, value);
        editor.commit();
    }

    public static String getString(Context con, String key, String def) {
        SharedPreferences sp = getPrefs(con);
        return sp.getString(key, def);
    }

    public static int getInt(Context con, String key, int defValue) {
        SharedPreferences sp = getPrefs(con);
        return sp.getInt(key, defValue);
    }

    /**
     * Each call returns a new editor. Its changes are lost unless commit or apply is called on
     * that same editor.
     */
    public static Editor getEditor(Context con) {
        SharedPreferences sp = con.getSharedPreferences("data", Context.MODE_PRIVATE);
        return sp.edit();
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }
}
