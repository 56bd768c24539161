package com.norvinor.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DeviceUtils {
    /**
     * This is shared by all callers, so isDoubleClick compares against the last call from
     * anywhere.
     */
    private static long lastClickTime;

    /**
     * dp 转 px
     *
     * @param dp dp
     * @return px
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, which becomes 28 px.
        return (int) (dp * getDensity(context) + 0.5f);
    }

    /**
     * 获取屏幕的高度
     *
     * @param app Application实例
     * @return 屏幕高度
     */
    public static int getScreenHeight(Application app) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * 获取屏幕的密度
     *
     * @return 获取屏幕的密度
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * 获取包的版本代码
     *
     * @param context     上下文
     * @param packageName 包名
     * @return 包的版本代码
     */
    public static long getVersionCode(Context context, String packageName) {
        // -1 means the name was null or empty, the package is not installed, or the lookup failed.
        // Every exception is swallowed.
        long versionCode = -1;
        if (packageName != null && !"".equals(packageName)) {
            try {
                PackageInfo info = context.getPackageManager().
                        getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                // getLongVersionCode exists from API 28 (P). Older versions only have the int
                // versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = info.getLongVersionCode();
                } else {
                    versionCode = info.versionCode;
                }
            } catch (Exception ignored) {
            }
        }

        return versionCode;
    }

    /**
     * 获取屏幕的宽度
     *
     * @param app Application实例
     * @return 屏幕宽度
     */
    public static int getScreenWidth(Application app) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }
    /**
     * 判断游戏数据文件夹是否存在
     *
     * @return 是否存在
     */
    private static boolean hasGameDataDir() {
        // This checks existence only, so a plain file with that name also counts.
        String gameDataPath = Environment.getExternalStorageDirectory() + "/25game";
        return new File(gameDataPath).exists();
    }

    /**
     * The real-name gate is enforced, even with an old or missing box app, while the box's data
     * folder (where it keeps the real-name file) is on shared storage.
     */
    public static boolean isForceCheck() {
        return hasGameDataDir();
    }

    public static boolean hasMarketAppOrData(Context context){
        // The checks short-circuit in order. The package listing runs first and starts a process
        // on every call.
        return isMarketInstalled() || getVersionCode(context, "com.norvinor.market") > 0 || hasGameDataDir();
    }

    /**
     * Returns true when this call is within 1000 ms of the previous one. Each call updates the
     * time, so a chain of rapid calls keeps returning true.
     */
    public static boolean isDoubleClick() {
        long curTime = System.currentTimeMillis();
        boolean isDoubleClick = (curTime - lastClickTime) <= 1000;
        lastClickTime = curTime;
        return isDoubleClick;
    }

    /**
     * 判断是否安装了市场应用
     *
     * @return 是 否 判断
     */
    public static boolean isMarketInstalled() {//这里会获取所有app 再进行匹配
        // Runs "pm list package" and strips the "package:" prefix to get bare names. An
        // IOException keeps what was read so far, so the result is false if the name had not been
        // reached.
        List<String> packageNames = new ArrayList<>();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("pm list package");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                line = line.replace("package:", "");
                packageNames.add(line);
            }
            bufferedReader.close();
            process.destroy();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return packageNames.contains("com.norvinor.market");
    }
}
