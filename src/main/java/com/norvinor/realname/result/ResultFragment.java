/*
 * Headless fragment that carries one pending request. setRequest must run before the fragment is
 * attached, because attaching is what launches the intent, and the matching result is passed to
 * the stored callback.
 */
package com.norvinor.realname.result;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

/**
 * @ClassName: ResultFragment
 * @Description: activity回调fragment
 */
public class ResultFragment extends Fragment {

    //activity跳转请求
    private int requestCode = -1;
    //activity跳转intent
    private Intent intent;
    //activity结果回调
    private ResultCallback callback;
    //是否第一次运行
    private boolean attached;//防止两次调用发生


    public void setRequest(int requestCode, Intent intent, ResultCallback callback){
        this.requestCode = requestCode;
        this.intent = intent;
        this.callback = callback;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored.
        if (requestCode == this.requestCode) {
            if (callback != null) {
                callback.onResult(resultCode, data);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On newer platforms the framework's onAttach(Context) also calls onAttach(Activity), so
        // both overrides run; the flag lets only the first one start the intent.
        if (!attached) {
            attached = true;
            if (intent != null) {
                startActivityForResult(intent, requestCode);
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, a late result finds a null callback and is dropped.
        intent = null;
        callback = null;
    }

    //onAttach(Context context) 调用需要sdk>=23
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!attached) {
            attached = true;
            if (intent != null) {
                startActivityForResult(intent, requestCode);
            }
        }
    }

}
