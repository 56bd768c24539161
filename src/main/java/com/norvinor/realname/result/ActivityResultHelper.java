/*
 * Starts an activity for a result through a headless ResultFragment added to the given activity,
 * so callers get the result as a callback instead of overriding onActivityResult. Request codes
 * come from one static counter shared by all calls.
 */
package com.norvinor.realname.result;

import android.app.Activity;
import android.content.Intent;

/**
 * @ClassName: ActivityResultHelper
 * @Description: Activity跳转并且回调帮助类
 */
public class ActivityResultHelper {

    private static int requestCode;

    /**
     * 获取下一个请求码
     * @return 下一个请求码
     */
    private static int nextRequestCode(){
        // Counts 1, 2, 3 and so on; once the counter reaches Integer.MAX_VALUE, the next code is 1
        // again instead of overflowing.
        if (requestCode >= Integer.MAX_VALUE) {
            requestCode = 1;
        } else {
            requestCode++;
        }
        return requestCode;
    }

    /**
     * 跳转activity并且回调
     * @param activity 操作的activity
     * @param intent intent
     * @param callback 回调
     */
    public static void startForResult(final Activity activity, Intent intent, final ResultCallback callback){
        if (activity == null) {
            return;
        }
        final ResultFragment fragment = new ResultFragment();
        fragment.setRequest(nextRequestCode(), intent, new ResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (callback != null) {
                    callback.onResult(resultCode, data);
                }
                // Removing the fragment after its result leaves each fragment serving one request.
                activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        });
        activity.getFragmentManager().beginTransaction().add(fragment, ResultFragment.class.getSimpleName()).commitAllowingStateLoss();
    }
}
