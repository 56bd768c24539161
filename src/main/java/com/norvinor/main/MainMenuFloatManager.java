/*
 * Inflates a menu panel from XML and images in the assets and shows or removes it as its own
 * window. The constructor adds a back item, then one item for each module the module config
 * enables, in a fixed order, and picks each icon from that module's state at build time. The speed
 * and translate items also hand their own icon view to the callback so it can be swapped later.
 * show and hide act only when the visible flag differs, and hide drops the WindowManager, so an
 * instance is shown once and then discarded.
 */
package com.norvinor.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinor.AppConfig;
import com.norvinor.autoclick.FloatScriptManager;
import com.norvinor.gamespeed.Speed;
import com.norvinor.main.callback.MainMenuCallback;
import com.norvinor.main.config.ModuleConfig;
import com.norvinor.translate.TranslateController;

/**
 * Floating main menu window: a back item plus one item for each module enabled in ModuleConfig.
 * Every click is passed on to the MainMenuCallback.
 */
public class MainMenuFloatManager extends FrameLayout {
	private WindowManager windowManager;
	/**
	 * Tracks whether this view is currently added to the window manager; show and hide both check
	 * it.
	 */
	public boolean visible = false;
	
	public MainMenuFloatManager(Activity context, MainMenuCallback menuListener) {
		super(context);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		buildMenu(context, menuListener);
	}

	// 获取图标名
	private String iconNameFor(String menuTitle) {
		String iconName = "";
		// An empty title marks the back item; a title not listed here leaves the icon name empty.
		if (menuTitle.isEmpty()) {
			iconName = "aw_menu_back.png";
		} else if (menuTitle.equals("点击器")) {
			boolean running = FloatScriptManager.getInstance().isRunning();
			iconName = running ? "aw_menu_click_on.png" : "aw_menu_click_off.png";
		} else if (menuTitle.equals("加速")) {
			boolean active = Speed.getInstance().isRunning();
			iconName = active ? "aw_menu_speed_on.png" : "aw_menu_speed_off.png";
		} else if (menuTitle.equals("作弊器")) {
			iconName = "aw_menu_mod_off.png";
		} else if (menuTitle.equals("翻译")) {
			boolean running = TranslateController.getInstance().isInitialized();
			iconName = running ? "aw_menu_translate_on.png" : "aw_menu_translate_off.png" ;
		}
		return iconName;
	}
	
	private ImageView addMenuItem(Activity context, LinearLayout menuLayout, String menuTitle, final OnClickListener listener) {
		View page = AssetLoader.getInstance(context).inflateView("aw_main_menu_kid.xml");
		// The item layout must tag its icon and label views with exactly these tags, or these
		// lookups return null.
		ImageView iconView = (ImageView)page.findViewWithTag("iconView");
		String iconName = iconNameFor(menuTitle);
		Bitmap bit = AssetLoader.getInstance(context).loadBitmap(iconName);
		iconView.setImageBitmap(bit);
		page.setOnClickListener(listener);
		TextView titleView = (TextView)page.findViewWithTag("textView");
		// INVISIBLE rather than GONE, so the back item's label still takes its layout space.
		if (menuTitle.isEmpty()) {
			titleView.setVisibility(View.INVISIBLE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(menuTitle);
		}
		menuLayout.addView(page);
		return iconView;
	}
	
	private void buildMenu(final Activity context, final MainMenuCallback menuListener) {
		View whole = AssetLoader.getInstance(context).inflateView("aw_main_menu_view.xml");
		Drawable bg = AssetLoader.getInstance(context).loadDrawable("aw_background_main_menu.xml");
		whole.setBackgroundDrawable(bg);
		addView(whole, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		ModuleConfig menuConfig = AppConfig.getInstance().getModuleConfig(context);
		
		LinearLayout menuLayout = (LinearLayout)whole.findViewWithTag("contentView");
		// Removes any children the layout file declares, so the panel holds only the items added
		// below.
		menuLayout.removeAllViews();
		addMenuItem(context, menuLayout, "", new OnClickListener() {
			@Override
			public void onClick(View v) {
				menuListener.onBack(context);
			}
		});
		
		if (menuConfig.isClickOpen()) {
			addMenuItem(context, menuLayout, "点击器", new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuListener.onAutoClick(context);
				}
			});
		}
		
		if (menuConfig.isSpeedOpen()) { // 有一些游戏有加速器开关
			addMenuItem(context, menuLayout, "加速", new OnClickListener() {
				@Override
				public void onClick(View v) {
					// v is the clicked item's root view, so the tag lookup finds that item's own
					// icon.
					final ImageView iconView = (ImageView)v.findViewWithTag("iconView");
					menuListener.onSpeed(context, iconView);
				}
			});
		}
		
		if (menuConfig.isModMenuOpen()) { // 有一些游戏有作弊器
			addMenuItem(context, menuLayout, "作弊器", new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuListener.onModMenu(context);
				}
			});
		}

		if (menuConfig.isTranslateOpen()) {
			addMenuItem(context, menuLayout, "翻译", new OnClickListener() {
				@Override
				public void onClick(View v) {
					final ImageView iconView = (ImageView)v.findViewWithTag("iconView");
					menuListener.onTranslate(context, iconView);
				}
			});
		}
	}
	
	// 显示在最上层
	public void show(WindowManager.LayoutParams params) {
		if (!visible) {
			windowManager.addView(this, params);
			visible = true;
		}
	}
	
	// context为Activity时立即移除
	public void hide() {
		if (visible) {
			if (getContext() instanceof Activity) {
				// removeViewImmediate detaches synchronously, while removeView may complete later.
				windowManager.removeViewImmediate(this);
			} else {
				windowManager.removeView(this);
			}
			// With the WindowManager gone, show cannot add this view again, so a new instance is
			// needed.
			windowManager = null;
			visible = false;
		}
	}
	
	public boolean isShowing() {
		return visible;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves touches on empty panel space unconsumed; each item's own click
		// listener still handles taps on it.
		return false;
	}
}
