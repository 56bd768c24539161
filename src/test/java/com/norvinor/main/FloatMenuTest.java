/*
 * Registers the floating ball controller on a plain activity, then launches MainActivity. It
 * checks that the ball window follows the game's pause and resume, settles at an edge after a
 * drag, and opens a menu whose items start the clicker, game speed, mod menu and translator.
 * Before setup, each test clears the FloatMenuController, FloatScriptManager and AppConfig
 * singletons and DeviceUtils.lastClickTime. Helpers find windows by type in Hosts.windows(game)
 * and drive the ball with synthetic touches. A test that taps the ball again first sleeps 1100 ms,
 * because a second tap within a second is ignored.
 */
package com.norvinor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinor.AppConfig;
import com.norvinor.Hosts;
import com.norvinor.MainActivity;
import com.norvinor.autoclick.FloatScriptManager;
import com.norvinor.autoclick.manager.FloatScenarioListManager;
import com.norvinor.gamespeed.Speed;
import com.norvinor.main.config.ModuleConfig;
import com.norvinor.main.floatball.FloatBallManager;
import com.norvinor.main.view.MainMenuFloatBallView;
import com.norvinor.mod.ModMenuFloatManager;
import com.norvinor.translate.TranslateController;
import com.norvinor.translate.TranslateSettingFloatManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The floating ball and its menu, registered as the SDK splash registers them before the game. */
@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {
    private Activity game;
    /**
     * Kept so the game can be paused and resumed, which removes and restores the ball.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void freshProcess() throws Exception {
        // Clearing these singletons and lastClickTime gives each test fresh process state;
        // AppConfig's instance is cleared reflectively through Hosts.
        FloatMenuController.instance = null;
        FloatScriptManager.instance = null;
        Hosts.setStatic(AppConfig.class, "instance", null);
        Hosts.setStatic(com.norvinor.util.DeviceUtils.class, "lastClickTime", 0L);
        Hosts.setUpDevice();
        // init runs on a separate plain activity before MainActivity exists, and the ball must
        // still appear on the game.
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        FloatMenuController.getInstance().init(splash);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
        // Idling lets the ball window be added to the game.
        Hosts.idle(100);
    }

    @Test
    public void ballFollowsTheScreenDragsToAnEdgeAndOpensTheMenu() throws Exception {
        MainMenuFloatBallView ball = only(MainMenuFloatBallView.class);
        // Pausing the game removes the ball; after resume it is looked up again rather than
        // reusing the old reference.
        controller.pause();
        assertNull(find(MainMenuFloatBallView.class));
        controller.resume();
        Hosts.idle(100);
        ball = only(MainMenuFloatBallView.class);

        // Dragged towards the middle, it settles at the nearer side edge.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        // The params are read once; the settle after the drag updates their x and y, which are
        // asserted after a second of idling lets it finish. A drag 100 right and 300 down ends
        // nearer the left edge, so x becomes 0 while y stays at least 300.
        touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
        touch(ball, MotionEvent.ACTION_MOVE, 100, 300);
        touch(ball, MotionEvent.ACTION_UP, 100, 300);
        Hosts.idle(1000);
        assertEquals(0, lp.x);
        assertTrue(lp.y >= 300);
        // realWidth must equal the display's real width from getRealMetrics, which does not
        // subtract system bars.
        java.lang.reflect.Field floatBall = FloatMenuController.class.getDeclaredField("floatBall");
        floatBall.setAccessible(true);
        android.util.DisplayMetrics real = new android.util.DisplayMetrics();
        game.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        assertEquals(real.widthPixels, ((FloatBallManager) floatBall.get(FloatMenuController.getInstance())).realWidth);

        tapBall();
        MainMenuFloatManager menu = only(MainMenuFloatManager.class);
        // The open menu replaces the ball; item 0 has no visible title and closes the menu, which
        // brings the ball back.
        assertNull(find(MainMenuFloatBallView.class));
        assertEquals(List.of("", "点击器", "加速", "作弊器", "翻译"), titles(menu));
        item(menu, 0).performClick();
        Hosts.idle(100);
        assertNull(find(MainMenuFloatManager.class));
        assertNotNull(find(MainMenuFloatBallView.class));
    }

    @Test
    public void speedStartsThenStopsWithTheOffIcon() throws Exception {
        tapBall();
        // Item 2 starts game speed: the speed property becomes 2.0 and the menu closes.
        item(only(MainMenuFloatManager.class), 2).performClick();
        Hosts.idle(100);
        assertEquals("2.0", System.getProperty("gamespeed.speed"));
        assertTrue(Speed.getInstance().isRunning());
        assertNull(find(MainMenuFloatManager.class));

        // The sleep keeps this tap from falling within a second of the last one, which would be
        // ignored.
        Thread.sleep(1100);
        tapBall();
        MainMenuFloatManager menu = only(MainMenuFloatManager.class);
        // The same ImageView is checked after the click, which swaps its bitmap for the off icon
        // loaded from assets.
        ImageView icon = item(menu, 2).findViewWithTag("iconView");
        assertTrue(icon.getDrawable() != null);
        item(menu, 2).performClick();
        Hosts.idle(100);
        assertEquals("1.0", System.getProperty("gamespeed.speed"));
        assertFalse(Speed.getInstance().isRunning());
        // Stopping keeps the menu open, unlike starting.
        assertNotNull(find(MainMenuFloatManager.class));
        Bitmap off = AssetLoader.getInstance(game).loadBitmap("aw_menu_speed_off.png");
        assertTrue(off.sameAs(((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap()));
    }

    @Test
    public void menuOpensTheClickerModMenuAndTranslator() throws Exception {
        tapBall();
        // Item 1 opens the clicker's scenario list, which is closed here through its own button.
        item(only(MainMenuFloatManager.class), 1).performClick();
        Hosts.idle(100);
        assertNotNull(find(FloatScenarioListManager.class));
        find(FloatScenarioListManager.class).findViewWithTag("closeButton").performClick();

        Thread.sleep(1100);
        tapBall();
        // Item 3 opens the mod menu window, dismissed through its Preferences singleton.
        item(only(MainMenuFloatManager.class), 3).performClick();
        Hosts.idle(100);
        assertNotNull(find(ModMenuFloatManager.class));
        com.norvinor.mod.Preferences.getInstance().dismiss();

        Thread.sleep(1100);
        tapBall();
        // Item 4 toggles the translator: the first click initialises it and shows its settings
        // window, and the second tears both down.
        item(only(MainMenuFloatManager.class), 4).performClick();
        Hosts.idle(100);
        assertNotNull(find(TranslateSettingFloatManager.class));
        assertTrue(TranslateController.getInstance().isInitialized());
        Thread.sleep(1100);
        tapBall();
        item(only(MainMenuFloatManager.class), 4).performClick();
        Hosts.idle(100);
        assertFalse(TranslateController.getInstance().isInitialized());
        assertNull(find(TranslateSettingFloatManager.class));
    }

    @Test
    public void secondTapWithinASecondIsIgnoredAndOnlyOpenModulesAreListed() throws Exception {
        ModuleConfig config = new ModuleConfig();
        // Only the speed and translate modules are open, so after the untitled first item the menu
        // lists just those two, in that order.
        config.loadFromJson("{\"speedModule\":{\"isOpen\":true,\"type\":3},\"translateModule\":{\"isOpen\":true}}");
        Hosts.setField(AppConfig.getInstance(), "moduleConfig", config);
        tapBall();
        MainMenuFloatManager menu = only(MainMenuFloatManager.class);
        assertEquals(List.of("", "加速", "翻译"), titles(menu));
        item(menu, 0).performClick();
        Hosts.idle(100);
        // There is no sleep after closing the menu, so this tap lands within a second of the last
        // one and opens nothing.
        tapBall();
        assertNull(find(MainMenuFloatManager.class));
    }

    /**
     * A down and an up at one point, with no move between them, count as a tap rather than a drag.
     */
    private void tapBall() {
        MainMenuFloatBallView ball = only(MainMenuFloatBallView.class);
        touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
        touch(ball, MotionEvent.ACTION_UP, 0, 0);
        Hosts.idle(100);
    }

    /**
     * Events sit at (10+dx,10+dy), so move and up offsets are distances from a down at (10,10);
     * setLocation sets the same point again.
     */
    private static void touch(View view, int action, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, 10 + dx, 10 + dy, 0);
        event.setLocation(10 + dx, 10 + dy);
        view.dispatchTouchEvent(event);
    }

    /**
     * Menu items are the children of contentView, in display order.
     */
    private static View item(MainMenuFloatManager menu, int index) {
        return ((ViewGroup) menu.findViewWithTag("contentView")).getChildAt(index);
    }

    /**
     * A hidden title is reported as an empty string, as for the first item.
     */
    private static List<String> titles(MainMenuFloatManager menu) {
        ViewGroup content = menu.findViewWithTag("contentView");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView title = content.getChildAt(i).findViewWithTag("textView");
            titles.add(title.getVisibility() == View.VISIBLE ? title.getText().toString() : "");
        }
        return titles;
    }

    private <T extends View> T only(Class<T> type) {
        T found = find(type);
        assertNotNull(type.getSimpleName(), found);
        return found;
    }

    /**
     * Returns the first window of the type in Hosts.windows order, or null if there is none.
     */
    private <T extends View> T find(Class<T> type) {
        for (View view : Hosts.windows(game)) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }
}
