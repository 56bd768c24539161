/*
 * A test screen whose click handler looks up the installed version of the market package, then
 * asks UpdateManager to check for an update and shows the update dialog when the callback reports
 * one.
 */
package com.norvinor.realname;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.norvinor.update.UpdateCallBack;
import com.norvinor.update.UpdateManager;

public class AiwuRealNameActivity extends Activity {
    private Activity activity;

    /**
     * 获取app 版本号
     * @param context 上下文
     * @param packageName app 包名
     * @return 返回版本号，失败返回 -1
     */
    private long getVersionCode(Context context, String packageName) {
        long versionCode = -1;
        if (null == packageName || "".equals(packageName)) {
            return -1;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = info.getLongVersionCode();
            } else {
                versionCode = info.versionCode;
            }
        } catch (Exception e) {
            // 如果获取失败,则返回-1
        }
        return versionCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aiwu_real_name_main);

        // Kept so the anonymous UpdateCallBack below can pass this Activity to the static
        // UpdateManager calls.
        activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void onTestEvent(View v){
        getVersionCode(activity,"com.norvinor.market");



        UpdateManager.checkUpdate(activity, new UpdateCallBack() {
            @Override
            public void onResult(boolean result, long versionCode) {
                // The dialog opens only when the check reports true, and it receives the
                // versionCode the callback supplied.
                if (result){
                    UpdateManager.showUpdateDialog(activity,versionCode,null);
                }
            }
        });
    }
}
