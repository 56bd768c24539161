/*
 * A FrameLayout base for floating views that are added to an activity's window through its
 * WindowManager and removed again, with a flag so repeated calls do nothing. The constructor
 * stores the activity and its window manager and measures the display once. Attach and detach
 * fetch the window manager again from the activity passed in. The remaining hooks for data, script
 * start and stop, and visibility do nothing unless a subclass overrides them.
 */
package com.norvinor.autoclick;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norvinor.autoclick.model.ClickAction;
import com.norvinor.autoclick.model.ClickConfig;
import com.norvinor.autoclick.model.ClickScript;

import java.util.List;

/**
 * Base class for floating views that are added to and removed from an activity's window.
 */
public abstract class FloatBaseManager extends FrameLayout {

    public Activity activity;
    public WindowManager windowManager;

    /**
     * Display size in pixels, set by initScreenSize, which the constructor calls once.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Keeps addView from running twice for this view and removeViewImmediate from running when it
     * was never added.
     */
    public boolean attached = false;

    /**
     * Written by setMoveEnable; nothing in this class reads it.
     */
    public boolean moveEnable = true;

    public FloatBaseManager(Activity context) {
        super(context);
        activity = context;
        windowManager = context.getWindowManager();
        initScreenSize();
    }

    public void attachToWindow(Activity context, WindowManager.LayoutParams lp) {
        if (!attached) {
            windowManager = context.getWindowManager();
            // attached becomes true only after addView returns, so if addView throws, the view
            // still counts as detached.
            windowManager.addView(this, lp);
            attached = true;
        }
    }

    public void initScreenSize() {
        // From API 13, getSize fills a Point; older releases fall back to the display's getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        } else {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        }
    }

    public void detachFromWindow(Activity context) {
        if (attached) {
            windowManager = context.getWindowManager();
            // Removes the view at once instead of posting the removal, so attached is false only
            // after the view is really gone.
            windowManager.removeViewImmediate(this);
            attached = false;
        }
    }

    public boolean isAttached() {
        return attached;
    }

    public void updateIndex(Activity activity, int id) {
    }

    public void bindData(Activity activity, ClickAction action, ClickConfig clickConfig) {

    }

    public void updateItems(Activity activity, List<ClickScript> data) {

    }

    public void onScriptStart() {
    }

    public void onScriptStop() {
    }

    public void getViewLocation() {
    }

    public void setOperationViewVisible(int option) {
    }

    public void setMoveEnable(boolean enable) {
        moveEnable = enable;
    }
}
