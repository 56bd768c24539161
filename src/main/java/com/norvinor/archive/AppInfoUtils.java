/*
 * Looks up this app's own package with its meta-data, so callers can read manifest meta-data
 * entries; a failed lookup is printed and gives null, which callers must check.
 */
package com.norvinor.archive;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppInfoUtils {
    /**
     * This app's ApplicationInfo with its meta-data; null when the lookup fails.
     */
    public static ApplicationInfo getApplicationInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
