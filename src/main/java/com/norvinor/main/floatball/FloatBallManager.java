/*
 * Keeps a floating ball view on the activity's window and tracks the screen size that view works
 * against. The constructor measures the screen before it builds the view, so the size fields are
 * already set when the view receives this manager. show and hide attach or detach the view only
 * when the showing flag changes, so repeated calls do nothing. A configuration change remeasures
 * and then refreshes the view. Ball taps reach the registered callback through fireCallback.
 */
package com.norvinor.main.floatball;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.norvinor.main.FloatPosition;
import com.norvinor.main.callback.BallClickCallback;
import com.norvinor.main.view.MainMenuFloatBallView;
import com.norvinor.util.DeviceUtils;

public class FloatBallManager {

    private MainMenuFloatBallView ballView;
    private WindowManager windowManager;
    private Activity activity;
    private BallClickCallback callback;

    /**
     * Usable display size from Display.getSize, which leaves out system decoration such as a
     * navigation bar; the real sizes below include it.
     */
    public int screenWidth ;
    public int screenHeight;
    private boolean showing = false;
    /**
     * Full display size, which stays 0 below API 17, where getRealMetrics is not available.
     */
    public int realWidth;
    public int realHeight;
    public int extraSize;

    public FloatBallManager(Activity activity,FloatPosition position) {
        this.activity = activity;
        this.windowManager = activity.getWindowManager();
        measureScreen();
        ballView = new MainMenuFloatBallView(activity,this,position);
    }

    public void show(){
        if (!this.showing){
            this.showing = true;
            ballView.attachToWindow(windowManager);
        }
    }

    public void measureScreen() {
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;

        realWidth = getRealWidth(activity);
        realHeight = getRealHeight(activity);
    }

    public void hide(){
        if (this.showing ){
            this.showing = false;
            ballView.detachFromWindow(windowManager);
        }
    }

    /**
     * 获取屏幕原始尺寸高度，包括虚拟功能键高度
     */
    public int getRealHeight(Context context) {
        int height = 0;
        // Reads the display through the given context's window service rather than the stored
        // windowManager.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
            height = displayMetrics.heightPixels;
        }
        return height;
    }


    /**
     * 获取屏幕原始尺寸宽度，包括虚拟功能键宽度
     */
    public int getRealWidth(Context context) {
        int width = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
        }
        return width;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Measuring comes before refreshing so the view sees the new sizes; rotating, for example,
     * turns a 1080 by 2400 real size into 2400 by 1080.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        measureScreen();
        refreshBall();
    }

    public void fireCallback() {
        // A tap flagged as a double click is dropped, and onBallClick is not fired for it.
        if (DeviceUtils.isDoubleClick()) {
            return;
        }
        // With no callback registered, the tap is ignored.
        if (callback != null) {
            callback.onBallClick();
        }
    }

    public void refreshBall() {
        ballView.refresh();
    }

    public void setCallback(BallClickCallback ballClickCallback) {
        callback = ballClickCallback;
    }
}
