package com.norvinor.autoclick.callback;

import android.app.Activity;

import com.norvinor.autoclick.model.ClickConfig;
import com.norvinor.autoclick.model.ClickScript;

/**
 * Events sent from the floating panel to its host, each with the Activity involved. onDismiss
 * takes none. onProgress gets a running count and a text label.
 */
public interface ClickCallback {

    void onStart(Activity activity);

    void onStop(Activity activity);


    void onPause(Activity activity);

    void onResume(Activity activity);

    void onFinish(Activity activity);

    void onConfigChanged(Activity activity, ClickConfig config);

    void onStartRecord(Activity activity);

    void onStopRecord(Activity activity);

    void onConfigSaved( Activity activity, ClickConfig config);

    void onNameChanged( Activity activity, String name);

    void onProgress(Activity activity, long current, String label);

    void onDelayChanged( Activity activity, long delay);

    void onScriptLoaded( Activity activity, ClickScript script);

    void onShow(Activity activity);

    void onHide(Activity activity);

    void onDismiss();
}
