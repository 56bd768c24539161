/*
 * Starts an activity for a result without the caller overriding onActivityResult. startForResult
 * adds a headless ResultFragment carrying a fresh request code, the intent and a wrapping
 * callback. The fragment launches the intent once attached, and the wrapper forwards the result
 * and then removes the fragment.
 */
package com.norvinor.translate.util.result;

import android.app.Activity;
import android.content.Intent;

public class ActivityResultHelper {

    private static int requestCounter = 0;

    private static int nextRequestCode() {
        // Codes run 1, 2, and so on up to Integer.MAX_VALUE, then wrap back to 1, so they stay
        // positive.
        if (requestCounter >= Integer.MAX_VALUE) {
            requestCounter=1;
        } else {
            requestCounter++;
        }
        return requestCounter;
    }

    public static void startForResult(Activity activity, Intent intent, ResultCallback callback) {
        if (activity == null) return;
        final ResultFragment fragment = new ResultFragment();
        fragment.setRequest(nextRequestCode(), intent, new ResultCallback() {
            @Override
            public void onResult(int code, Intent intent) {
                if (callback != null)
                    callback.onResult(code, intent);
                activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        });
        activity.getFragmentManager().beginTransaction().add(fragment, ResultFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

}
