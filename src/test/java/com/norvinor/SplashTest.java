/*
 * Robolectric tests of the Splash screen. The first test covers a first start: the screen asks for
 * all-files access, the test grants it, and the save file must appear under a fixed folder with
 * known content before MainActivity starts. A second start then must extract nothing. The other
 * tests check that a declined request still leads into the game after the minimum wait. They also
 * check that, with a stored start count of 4, the next start shows the box dialog. Its positive
 * button opens a web page and, on return, the game.
 */
package com.norvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /** Splash extracts to this literal path, a real folder on the test machine. */
    private static final File TARGET = new File("/data/data/com.norvinor");

    /**
     * Runs before and after each test, so files left by one test or by a failed run do not affect
     * the next.
     */
    @Before
    @After
    public void removeExtracted() {
        Hosts.deleteTree(TARGET);
    }

    @Test
    public void firstStartExtractsSaveAfterStorageAccessThenLaterStartDoesNot() throws Exception {
        Hosts.setUpDevice();
        ActivityController<Splash> first = Robolectric.buildActivity(Splash.class).setup();
        // Gives the splash 100 ms of looper time before its started intents are read.
        Hosts.idle(100);
        // Without all-files access the splash sends the user to the system screen first.
        Intent asked = Hosts.nextStarted(first.get());
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        // The grant must be in place before the result is delivered, since the screen checks
        // access when it gets the result.
        Hosts.grantAllFilesAccess();
        // Delivers the system screen's result as if the user had come back from it.
        Hosts.returnResult(first.get(), asked, Activity.RESULT_OK, null);

        File save = new File(TARGET, "files/save/slot1.sav");
        // The splash stays at least 2 s, then opens the game.
        Hosts.waitFor(() -> {
            // Advances the clock in 100 ms steps until the splash finishes.
            Hosts.idle(100);
            return first.get().isFinishing();
        });
        assertEquals("level=7\ngold=1200\n", new String(Files.readAllBytes(save.toPath()), "UTF-8"));
        assertEquals(MainActivity.class.getName(), Hosts.nextStarted(first.get()).getComponent().getClassName());

        // Removes the extracted save, so the next assertion shows whether the second start
        // extracts it again.
        Hosts.deleteTree(TARGET);
        ActivityController<Splash> second = Robolectric.buildActivity(Splash.class).setup();
        // Just over the 2 s minimum stay.
        Hosts.idle(2100);
        assertEquals(MainActivity.class.getName(), Hosts.nextStarted(second.get()).getComponent().getClassName());
        // The first start has marked the extraction as done, so nothing is written again.
        assertFalse(new File(TARGET, "files/save/slot1.sav").exists());
    }

    @Test
    public void declinedAllFilesAccessStillOpensTheGame() {
        Hosts.setUpDevice();
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        Hosts.idle(100);
        Intent asked = Hosts.nextStarted(splash.get());
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        // A cancelled result with no grant.
        Hosts.returnResult(splash.get(), asked, Activity.RESULT_CANCELED, null);
        Hosts.idle(2100);
        assertEquals(MainActivity.class.getName(), Hosts.nextStarted(splash.get()).getComponent().getClassName());
    }

    @Test
    public void boxDialogOnTheFifthStartDownloadsThenGoesOnIntoTheGame() {
        Hosts.setUpDevice();
        // Records four earlier starts and no first start, so this start is the fifth.
        RuntimeEnvironment.getApplication().getSharedPreferences("25game", 0).edit()
                .putBoolean("FirstStart", false).putInt("StartCount", 4).commit();
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        Hosts.idle(2100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("进入盒子，下载更多游戏", Shadows.shadowOf(dialog).getMessage().toString());
        // The positive button starts a view intent for the download page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle(100);
        assertEquals("https://m.gamebox.example/Market.html", Hosts.nextStarted(splash.get()).getDataString());
        // The user comes back from the download page.
        splash.pause().resume();
        // Coming back from the download page opens the game and finishes the splash.
        assertEquals(MainActivity.class.getName(), Hosts.nextStarted(splash.get()).getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
