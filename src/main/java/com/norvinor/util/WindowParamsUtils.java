package com.norvinor.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * 悬浮窗参数工具类，专门用于创建和配置覆盖层WindowManager.LayoutParams。
 */
public class WindowParamsUtils {

    /**
     * 创建一个标准的系统覆盖层参数配置。
     * 核心特征：配置了组合的Flags (FLAG_NOT_FOCUSABLE, FLAG_NOT_TOUCH_MODAL 等)，
     * 使得窗口不会抢占系统焦点，但能接收特定区域的触摸事件。
     *
     * @param context Android上下文
     * @return 配置好的 WindowManager.LayoutParams
     */
    public static WindowManager.LayoutParams createOverlayParams(Context context) {
        // The default keeps FLAG_NOT_FOCUSABLE, so the window receives touches but never takes
        // focus or key input.
        return createOverlayParams(context, false);
    }

    /**
     * 创建覆盖层参数配置，支持可获取焦点的变体。
     * @param context Android上下文
     * @param focusable 若为true，则去掉FLAG_NOT_FOCUSABLE，使窗口可获取焦点
     * @return 配置好的 WindowManager.LayoutParams
     */
    public static WindowManager.LayoutParams createOverlayParams(Context context, boolean focusable) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // Flag 组合解释：
        // FLAG_WATCH_OUTSIDE_TOUCH: 接收窗口外部的触摸事件
        // FLAG_LAYOUT_NO_LIMITS: 布局时允许超出屏幕边界
        // FLAG_NOT_TOUCH_MODAL: 窗口区域外的事件传递给后面的窗口
        // FLAG_NOT_FOCUSABLE: 窗口不获取焦点，不能接收按键事件
        int baseFlags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags = baseFlags;

        // 沉浸式：隐藏状态栏和导航栏
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // 需要获取焦点时去掉 FLAG_NOT_FOCUSABLE
        if (focusable) {
            // true clears only FLAG_NOT_FOCUSABLE, letting the window take focus and key events.
            // The other three flags stay set.
            params.flags = baseFlags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        // Type: 使用 Application 窗口类型
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        params.format = PixelFormat.RGBA_8888;
        // With LEFT|TOP gravity, params.x and params.y are measured from the top-left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        return params;
    }
}
