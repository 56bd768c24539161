/*
 * Coordinates a floating ball and a floating main menu over whichever activity is in front. init
 * fixes one shared screen position and registers a lifecycle listener: each resume builds a new
 * ball there, and each pause hides it. Tapping the ball builds a fresh menu window at the same
 * position and hides the ball, and menuListener routes menu actions to the translate, auto-click,
 * mod and speed modules. Switching a module off keeps the menu open and swaps its icon, while
 * switching one on returns to the ball. init must run before any activity resumes, since both
 * windows read menuPosition.
 */
package com.norvinor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvinor.AppConfig;
import com.norvinor.autoclick.FloatScriptManager;
import com.norvinor.gamespeed.Speed;
import com.norvinor.main.callback.MainMenuCallback;
import com.norvinor.main.config.ModuleConfig;
import com.norvinor.main.floatball.FloatBallManager;
import com.norvinor.mod.Preferences;
import com.norvinor.translate.TranslateController;
import com.norvinor.util.DeviceUtils;

public class FloatMenuController {
	public static FloatMenuController instance;
	private MainMenuFloatManager menuView;
	private FloatBallManager floatBall;
	private FloatPosition menuPosition;
	private ModuleConfig menuConfig;
	
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
	
	// 单例模式
	public static FloatMenuController getInstance() {
		if(instance == null) {
			instance = new FloatMenuController();
		}
		return instance;
	}
	
	public void init(Activity appActivity) {
		Application application = appActivity.getApplication();
		// Landscape puts the menu a quarter of the way along the top edge, and portrait puts it on
		// the left edge a little below the top. For example, a 1920-pixel-wide landscape screen
		// gives x = 480, y = 0, and a 2200-pixel-tall portrait screen gives x = 0, y = 200.
		if (appActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            menuPosition = new FloatPosition(DeviceUtils.getScreenWidth(application)/4, 0);
		} else {
			menuPosition = new FloatPosition(0, DeviceUtils.getScreenHeight(application)/11);
		}
		menuPosition.setEnabled(false);
		menuConfig = AppConfig.getInstance().getModuleConfig(appActivity);
		// Each init call registers another listener, and every registered listener rebuilds the
		// ball on each resume.
		application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
	}
	
	// ActivityLifecycle
	public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		@Override public void onActivityDestroyed(Activity activity) {}
		@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		@Override public void onActivityStarted(Activity activity) {}
		@Override public void onActivityStopped(Activity activity) {}
		@Override
		public void onActivityResumed(Activity activity) {
			// A new ball is built for each resumed activity; a pause only hides the old one.
			showFloatBall(activity);
		}
		@Override
		public void onActivityPaused(Activity activity) {
			if (floatBall != null) {
				floatBall.hide();
			}
		}
	}
	
	private void showMenuFromBall(Activity appActivity) {
		showMenu(appActivity);
	}
	
	private void attachFloatBall() {
		floatBall.show();
	}

	// 显示悬浮球
	private void showFloatBall(Activity appActivity) {
		// An earlier ball that is still showing is taken down first, so it is not left on screen.
		// A failure there is reported but does not stop the new ball from being built.
		if (floatBall != null && floatBall.isShowing()) {
			try {
				floatBall.hide();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(appActivity, "添加悬浮球失败，请重新再试!" + e.toString(), Toast.LENGTH_LONG).show();
			}
		}

		try {
			floatBall = new FloatBallManager(appActivity, menuPosition);
			floatBall.setCallback(() -> showMenuFromBall(appActivity));
			appActivity.runOnUiThread(() -> attachFloatBall());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(appActivity, "添加悬浮球失败，请重新再试!" + e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	// 显示主菜单
	public void showMenu(Activity appActivity) {
		if(menuView != null && menuView.isShowing()) {
			try {
				menuView.hide();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(appActivity, "显示主页面出错，请退出应用后重试!" + e.toString(), Toast.LENGTH_LONG).show();
			}
		}
		try {
			// A new menu is built on every call, because hide drops the menu's WindowManager and
			// the item icons reflect module state only at build time.
			menuView = new MainMenuFloatManager(appActivity, menuListener);
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.x = menuPosition.getX();
			params.y = menuPosition.getY();
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// LEFT|TOP gravity makes x and y offsets from the top-left corner, which matches how
			// init computed menuPosition.
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.format = PixelFormat.RGBA_8888;
			// NOT_FOCUSABLE leaves key input with the activity, and NOT_TOUCH_MODAL lets touches
			// outside the menu reach the window underneath.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			appActivity.runOnUiThread(new Runnable() {
				public void run() {
					menuView.show(params);
					// Relies on a ball existing already, that is, on an activity having resumed
					// since init.
					floatBall.hide();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(appActivity, "显示主页面出错，请退出应用后重试!" + e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/*************************************************************** 主菜单listener ************************************************/
	public MainMenuCallback menuListener = new MainMenuCallback() {
		// 翻译
		@Override
		public void onTranslate(final Activity appActivity, final ImageView iconView) {
			// Below Android 5.0, only an explanatory dialog appears and the translate module is
			// left untouched.
			if (!isLollipopOrLater()) {
				// 低于5.0
				appActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(appActivity);
						builder.setTitle("温馨提示");
						builder.setMessage("翻译功能仅支持Android5.0以后版本！");
						builder.setCancelable(true);
						builder.setPositiveButton("知道了", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				});
				return;
			}
			// This is a toggle. While translation runs, the icon switches to the off image,
			// translation shuts down and the menu stays open. Otherwise translation starts and the
			// menu closes back to the ball.
			if (TranslateController.getInstance().isInitialized()) {
				appActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String centerIcon = "aw_menu_translate_off.png";
						iconView.setImageBitmap(AssetLoader.getInstance(appActivity).loadBitmap(centerIcon));
					}
				});
				TranslateController.getInstance().shutdown();
			} else {
				TranslateController.getInstance().init(appActivity);
				onBack(appActivity);
			}
		}
		
		// 隐藏主页面，显示悬浮球
		@Override
		public void onBack(Activity appActivity) {
			// Does nothing until the menu has been built at least once; otherwise the ball comes
			// back at the shared position.
			if (menuView != null) {
				menuView.hide();
				showFloatBall(appActivity);
			}
		}
		
		// 点击器
		@Override
		public void onAutoClick(Activity appActivity) {
			FloatScriptManager.getInstance().refresh(appActivity);
			onBack(appActivity);
		}
		
		// 作弊器
		@Override
		public void onModMenu(Activity appActivity) {
			Preferences.getInstance().start(appActivity);
			onBack(appActivity);
		}
		
		// 加速器
		@Override
		public void onSpeed(Activity appActivity, ImageView iconView) {
			// Same toggle as translation. Stopping keeps the menu open with the off icon. Starting
			// uses the speed type from the module config read in init, then returns to the ball.
			if(Speed.getInstance().isRunning()) {
				appActivity.runOnUiThread(new Runnable() {
					public void run() {
						iconView.setImageBitmap(AssetLoader.getInstance(appActivity).loadBitmap("aw_menu_speed_off.png"));
					}
				});
				Speed.getInstance().stop(appActivity);
			} else {
				int speedType = menuConfig.getSpeedType();
				Speed.getInstance().start(appActivity, speedType);
				onBack(appActivity);
			}
		}	
	};
}
