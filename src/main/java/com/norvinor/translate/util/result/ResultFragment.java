/*
 * Headless fragment that launches one stored Intent when attached and hands back the matching
 * result. setRequest must be called before the fragment is added, because onAttach reads the
 * intent and request code. onDetach clears both the intent and the callback, so no result is
 * delivered afterwards.
 */
package com.norvinor.translate.util.result;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

public class ResultFragment extends Fragment {

    private ResultCallback callback;

    private int requestCode = -1;

    private Intent intent;

    /**
     * Guards against launching twice, because both onAttach overloads can run for one attach.
     */
    private boolean attached;

    public void setRequest(int requestCode, Intent intent, ResultCallback callback) {
        this.requestCode = requestCode;
        this.intent = intent;
        this.callback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored, as is any result after onDetach has cleared
        // the callback.
        if (requestCode == this.requestCode && callback != null) {
            callback.onResult(resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!attached) {
            this.attached = true;
            if (intent != null) {
                startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!attached) {
            this.attached = true;
            if (intent != null) {
                startActivityForResult(intent, requestCode);
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        intent = null;
        callback = null;
    }
}
