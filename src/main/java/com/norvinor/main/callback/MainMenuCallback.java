package com.norvinor.main.callback;

import android.app.Activity;
import android.widget.ImageView;

/**
 * The floating main menu's items. Each receives the hosting activity, and the speed and translate
 * items also get their icon view, which shows the item's on/off state.
 */
public interface MainMenuCallback {

    /**
     * 隐藏主页面，显示悬浮球
     */
    void onBack(Activity activity);

    /**
     * 翻译
     * @param iconView 该菜单项的图标
     */
    void onTranslate(Activity activity,ImageView iconView);

    /**
     * 加速器
     * @param iconView 该菜单项的图标
     */
    void onSpeed(Activity activity,ImageView iconView);

    /**
     * 作弊器
     */
    void onModMenu(Activity activity);

    /**
     * 点击器
     */
    void onAutoClick(Activity activity);
}
