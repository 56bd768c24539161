/*
 * Looks up an app's icon through the PackageManager and reads the archive path from the
 * application's meta-data. findAppIcon first queries launcher activities restricted to the target
 * package and takes the icon of the first match. If that gives no icon, it falls back to
 * getApplicationInfo for the package. Both paths go through getAppIcon, which throws on the main
 * thread, so findAppIcon must also run on a worker thread; a null context gives null.
 */
package com.norvinor.archive;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class AppIconUtils {
    /**
     * 从Application的meta-data中获取存档的路径
     * @return 存档路径
     */
    public static String getArchivePath(Context context){
        ApplicationInfo applicationInfo = AppInfoUtils.getApplicationInfo(context);
        Bundle metaData = applicationInfo.metaData;
        // Reads the archive location from the application's "aiwu.archive.path" meta-data entry;
        // an application without meta-data has none.
        return metaData == null ? null : metaData.getString("aiwu.archive.path");
    }

    public static Drawable getAppIcon(Context context,ApplicationInfo info) {
        // Main-thread calls are refused before the null test, so even a null info throws here.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalArgumentException("You must call this method not on the main thread");
        }
        PackageManager pm = context.getPackageManager();
        if (info == null) {
            return null;
        }
        return pm.getApplicationIcon(info);
    }

    public static Drawable findAppIcon(Context context,String targetPackageName) {
        Drawable icon = null;
        if (context == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(targetPackageName);
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo info : resolveInfoList) {
            ApplicationInfo ai = info.activityInfo.applicationInfo;
            String packageName = ai.packageName;
            if (packageName.equals(targetPackageName)) {
                icon = getAppIcon(context,ai);
                break;
            }
        }
        // Reached when no launcher activity of the package is found, for example a package without
        // a launcher entry; an unknown package prints the stack trace and returns null.
        if (icon == null) {
            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(targetPackageName, PackageManager.GET_META_DATA);
                icon = getAppIcon(context,applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return icon;
    }
}
