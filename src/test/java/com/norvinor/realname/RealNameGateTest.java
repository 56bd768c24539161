/*
 * Exercises RealNameManager, the real-name and minor play-time gate, on MainActivity. Without the
 * 25game folder, checkRealName goes straight to the listener. With the folder, a dialog sends the
 * player to the box's authentication activity, and the returned JSON answer decides whether the
 * listener fires or a restriction message is shown. Minors are held to a play window and to a
 * daily minute count stored in RealNameStorage under todayKey. The singleton is cleared before
 * each test, and passed records whether the listener fired.
 */
package com.norvinor.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.norvinor.Hosts;
import com.norvinor.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RealNameGateTest {
    private Activity game;
    /**
     * A one-element array, so the lambda can record that the gate let the player through.
     */
    private final boolean[] passed = new boolean[1];
    private final OnRealNameListener listener = () -> passed[0] = true;

    @Before
    public void freshProcess() throws Exception {
        // A new process: the gate is a singleton that lives as long as the app.
        Hosts.setStatic(RealNameManager.class, "instance", null);
        Hosts.setUpDevice();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void passesWithoutBoxAppOrFolder() {
        // Without the 25game folder, the check calls the listener at once and shows no dialog.
        RealNameManager.checkRealName(game, listener);
        assertTrue(passed[0]);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void boxFolderAsksForRealNameAndAppliesAdultAnswer() {
        // A verified adult passes once the box returns its answer.
        String title = askAndAnswer("{\"isRealName\":true,\"isUnderAge\":false}");
        assertEquals("实名提醒", title);
        assertTrue(passed[0]);
    }

    @Test
    public void minorOutsideAllowedHoursGetsRestrictedTime() {
        // Builds a window that leaves out the current hour: at hour 14 it is 16:00-17:00, and from
        // hour 21 on it is 1:00-2:00, since hour+3 would pass 23.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String window = hour <= 20 ? (hour + 2) + ":00-" + (hour + 3) + ":00" : "1:00-2:00";
        // Outside the window, the listener is not called and the minor-protection message is
        // shown.
        askAndAnswer(minor(window));
        assertFalse(passed[0]);
        assertTrue(latestMessage().startsWith("为保护未成年人身心健康成长"));
    }

    @Test
    public void minorWithAnHourPlayedTodayGetsTimeLimitAndMinutesCountPerDay() {
        RealNameManager gate = RealNameManager.getInstance(game, listener);
        // Sixty minutes already counted under today's key use up the daily hour, even inside an
        // all-day window.
        RealNameStorage.putInt(game, gate.todayKey(), 60);
        askAndAnswer(minor("0:00-23:59"));
        assertFalse(passed[0]);
        assertTrue(latestMessage().startsWith("您今日累计游戏时间已经超过1个小时"));

        // Under an hour the minor plays on and each minute is added to today's count.
        RealNameStorage.putInt(game, gate.todayKey(), 10);
        // The same singleton checks again with the listener set, without showing another dialog.
        gate.setListener(listener);
        gate.checkRealNameStatus();
        assertTrue(passed[0]);
        // A minute of idling adds one minute to today's count, taking it from 10 to 11.
        Hosts.idle(60_000);
        assertEquals(11, RealNameStorage.getInt(game, gate.todayKey(), 0));
        // A key for another date stays at zero; only todayKey is written.
        assertEquals(0, RealNameStorage.getInt(game, "1999年01月01日", 0));
    }

    @Test
    public void playWindowRules() {
        RealNameManager gate = RealNameManager.getInstance(game, listener);
        // Worked at h = 14: 15:00-14:00 misses 14:xx, 13:00-12:00 covers it, and 0:00-13:00 ended
        // before it.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // A window over midnight that leaves out only the current hour.
        assertFalse(gate.isInPlayWindow((h + 1) % 24, 0, h, 0));
        // One over midnight that began an hour ago.
        assertTrue(gate.isInPlayWindow((h + 23) % 24, 0, (h + 22) % 24, 0));
        // Same-day windows: around now, and one that ended before now.
        assertTrue(gate.isInPlayWindow(0, 0, 23, 59));
        // At hour 0 there is no earlier same-day window to test.
        if (h > 0) {
            assertFalse(gate.isInPlayWindow(0, 0, h - 1, 0));
        }
    }

    /**
     * The box's answer for a verified minor with a play window; isHoliday carries today's key.
     */
    private String minor(String window) {
        RealNameManager gate = RealNameManager.getInstance(game, null);
        return "{\"isRealName\":true,\"isUnderAge\":true,\"time\":\"" + window + "\",\"isHoliday\":\"" + gate.todayKey() + "\"}";
    }

    /** With the box's folder present: the real-name dialog, 去跳转, and the box's answer. */
    private String askAndAnswer(String boxAnswer) {
        // The folder makes the gate ask; its positive button then starts the box's authentication
        // activity.
        new File(Environment.getExternalStorageDirectory(), "25game").mkdirs();
        RealNameManager.checkRealName(game, listener);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = Shadows.shadowOf(dialog).getTitle().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle(100);
        Intent toBox = Hosts.nextStarted(game);
        assertEquals("com.norvinor.market.ui.activity.RealNameAuthenticationForGameActivity",
                toBox.getComponent().getClassName());
        // The answer comes back in the data extra with RESULT_CANCELED, and the tests above still
        // see it applied.
        Hosts.returnResult(game, toBox, Activity.RESULT_CANCELED, new Intent().putExtra("data", boxAnswer));
        return title;
    }

    /**
     * The message of the latest dialog, where restrictions are shown.
     */
    private static String latestMessage() {
        return Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
