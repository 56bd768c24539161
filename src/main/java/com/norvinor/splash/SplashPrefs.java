package com.norvinor.splash;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in the private "25game" preferences file. The mark methods only ever set their
 * flags to true.
 */
public class SplashPrefs
{

	/**
	 * 自增启动计数，返回积累次数
	 * @param context 上下文
	 * @return 返回数量
	 */
	public static int incrementStartCount(Activity context)
	{
		SharedPreferences sp = context.getSharedPreferences("25game", Context.MODE_PRIVATE);
		int count = sp.getInt("StartCount", 0);
		// apply() writes asynchronously. The returned count already includes this start, so the
		// first call returns 1.
		sp.edit().putInt("StartCount", ++count).apply();
		return count;
	}

	/**
	 * 获取是否申请权限标识
	 * @param context 上下文
	 * @return 返回true或者false
	 */
	public static boolean hasAppliedPermission(Activity context)
	{
		SharedPreferences sp = context.getSharedPreferences("25game", Context.MODE_PRIVATE);
		return sp.getBoolean("has_applied_permission", false);
	}

	/**
	 * 获取游戏内配置值
	 * @param activity 操作文件的Activity
	 * @param key 配置key
	 * @return 返回 配置是否关闭
	 */
	public static boolean isSettingOff(Activity activity, String key)
	{
		SharedPreferences sp = activity.getSharedPreferences("25game", Context.MODE_PRIVATE);
		// A missing key counts as on, so this returns false until clearSetting stores false for
		// that key.
		return !sp.getBoolean(key, true);
	}

	/**
	 * 获取是否存档转移
	 * @param activity 操作页面
	 * @param name 配置key值
	 * @return 返回结果
	 */
	public static boolean isMigrated(Activity activity, String name)
	{
		SharedPreferences sp = activity.getSharedPreferences("25game", Context.MODE_PRIVATE);
		// Key must match markMigrated exactly, e.g. name "a" gives "sp_key_name_is_migrate_a".
		return sp.getBoolean("sp_key_name_is_migrate_" + name, false);
	}

	/**
	 * 获取文件是否已注入
	 * @param activity 操作页面
	 * @param name 配置key
	 * @return 返回 是否注入
	 */
	public static boolean isFileInjected(Activity activity, String name)
	{
		SharedPreferences sp = activity.getSharedPreferences("25game", Context.MODE_PRIVATE);
		// The name is appended with no separator, e.g. name "a" gives "all_file_is_injecta". It
		// must match markFileInjected.
		return sp.getBoolean("all_file_is_inject" + name, false);
	}

	/**
	 * 设置文件是否被注入
	 * @param activity 操作的页面
	 * @param name 配置key
	 */
	public static void markFileInjected(Activity activity, String name)
	{
		SharedPreferences sp = activity.getSharedPreferences("25game", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("all_file_is_inject" + name, true);
		editor.apply();
	}

	/**
	 * 设置申请权限标志为true
	 * @param activity 操作页面
	 */
	public static void markPermissionApplied(Activity activity)
	{
		SharedPreferences sp = activity.getSharedPreferences("25game", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("has_applied_permission", true);
		editor.apply();
	}

	/**
	 * 设置存档迁移
	 * @param activity 操作页面
	 * @param name 配置key
	 */
	public static void markMigrated(Activity activity, String name)
	{
		SharedPreferences sp = activity.getSharedPreferences("25game", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("sp_key_name_is_migrate_" + name, true);
		editor.apply();
	}

	/**
	 * 将游戏配置置为关闭
	 * @param activity 操作页面
	 * @param key 配置key
	 */
	public static void clearSetting(Activity activity, String key)
	{
		SharedPreferences sp = activity.getSharedPreferences("25game", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, false);
		editor.apply();

	}
}
