package com.norvinor.realname;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper over one private SharedPreferences file. The put methods use commit(), which writes
 * synchronously and blocks the caller, including every per-minute tick.
 */
public class RealNameStorage {

    /**
     * Any Context from this app reaches the same file.
     */
    public static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences("aiwu_real_name_data", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context){
        return getPrefs(context).edit();
    }

    /**
     * 添加String值
     * @param key key
     * @param value value
     */
    public static void putString(Context context,String key, String value){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 添加布尔值
     * @param key key
     * @param value value
     */
    public static void putBoolean(Context context,String key, boolean value){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 添加整数
     * @param key key
     * @param value value
     */
    public static void putInt(Context context,String key, int value){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 获取String值
     * @param key key
     * @param defaultValue 默认值(如果读取失败则返回默认值)
     * @return String值
     */
    public static String getString(Context context, String key, String defaultValue){
        return getPrefs(context).getString(key, defaultValue);
    }

    /**
     * 获取布尔值
     * @param key key
     * @param defaultValue 默认值(如果读取失败则返回默认值)
     * @return 布尔值
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue){
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    /**
     * 获取整数值
     * @param key key
     * @param defaultValue 默认值(如果读取失败则返回默认值)
     * @return 整数值
     */
    public static int getInt(Context context, String key, int defaultValue){
        // Throws ClassCastException if the key holds a value that is not an int.
        return getPrefs(context).getInt(key, defaultValue);
    }
}
