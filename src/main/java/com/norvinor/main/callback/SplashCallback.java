package com.norvinor.main.callback;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Splash screen hooks. Each receives the hosting activity, and the show and refresh hooks also get
 * the ImageView that displays the splash.
 */
public interface SplashCallback {

    /**
     * 预先加载图片
     */
    void preloadSplash(Activity activity);

    /**
     * 显示开屏闪屏
     * @param imageView 用于显示开屏闪屏界面
     */
    void showSplash(Activity activity,ImageView imageView);

    /**
     * 刷新开屏闪屏界面
     * @param imageView 用于显示开屏闪屏界面
     */
    void refreshSplash(Activity activity,ImageView imageView);

    /**
     * 开屏闪屏结束后的回调
     */
    void onSplashDismissed(Activity activity);

    /**
     * 开屏闪屏可以显示了
     */
    void onSplashShown(Activity activity);
}
