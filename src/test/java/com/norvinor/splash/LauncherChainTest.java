package com.norvinor.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norvinor.AppConfig;
import com.norvinor.Hosts;
import com.norvinor.MainActivity;
import com.norvinor.Migrate;
import com.norvinor.agree.AiwuAgreementActivity;
import com.norvinor.main.FloatMenuController;
import com.norvinor.main.config.ModuleConfig;
import com.norvinor.main.view.MainMenuFloatBallView;
import com.norvinor.realname.RealNameManager;
import com.norvinor.stub.BoxServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

/** The program's start: the launcher's agreement, the SDK splash and the hand-over to the game. */
@RunWith(RobolectricTestRunner.class)
public class LauncherChainTest {

    @Before
    public void freshProcess() throws Exception {
        // These singletons outlive activities. Clearing them makes each test start like a new
        // process.
        FloatMenuController.instance = null;
        Hosts.setStatic(RealNameManager.class, "instance", null);
        Hosts.setStatic(AppConfig.class, "instance", null);
        // The splash asks this server for updates, so it must be listening before any activity
        // starts.
        BoxServer.awaitRunning();
        Hosts.setUpDevice();
    }

    @Test
    public void agreementThenSplashRunsTheConfigIntoTheGame() throws Exception {
        AiwuAgreementActivity agreement = Robolectric.buildActivity(AiwuAgreementActivity.class).setup().get();
        // Agreeing is what starts the splash. The intent is captured rather than run.
        agreement.getWindow().getDecorView().findViewWithTag("agreementView").performClick();
        Intent toSplash = Hosts.nextStarted(agreement);
        assertEquals(AiWuSplashActivity.class.getName(), toSplash.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(AiWuSplashActivity.class, toSplash).setup().get();
        // This idle covers the splash's timed stay before the module chain runs.
        Hosts.idle(2000);
        Hosts.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Saves are unpacked relative to the app's data directory, the parent of getFilesDir().
        // The content check proves the zip was unpacked, not just created.
        File dataSave = new File(splash.getFilesDir().getParentFile(), "files/save/slot1.sav");
        assertEquals("level=7\ngold=1200\n", new String(Files.readAllBytes(dataSave.toPath()), "UTF-8"));
        assertEquals("欢迎来到游戏", ShadowToast.getTextOfLatestToast());

        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("新版本活动已开启", Shadows.shadowOf(notice).getMessage().toString());
        // The negative button only closes the notice. The chain must go on to the real-name check
        // and the update check.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Real-name passes without the box's folder; the box server knows a newer version.
        Hosts.waitFor(() -> ShadowDialog.getLatestDialog() != notice);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("检测到游戏存在新版本，是否去更新？", Shadows.shadowOf(update).getMessage().toString());
        // Declining the update lets the splash hand over to the next activity.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Hosts.idle(100);
        // This version has not migrated yet: Migrate goes first (then Splash, then the game).
        assertEquals(Migrate.class.getName(), Hosts.nextStarted(splash).getComponent().getClassName());
        // The splash finishes after handing over, so Back does not return to it.
        assertTrue(splash.isFinishing());

        // The next start skips the agreement; the notice stays off, the saves are not unpacked
        // again, and a migrated version opens the game with the floating ball.
        dataSave.delete();
        // Marking "1.0" as migrated is what makes the next run go straight to MainActivity instead
        // of Migrate.
        SplashPrefs.markMigrated(splash, "1.0");
        AiwuAgreementActivity again = Robolectric.buildActivity(AiwuAgreementActivity.class).setup().get();
        Activity second = Robolectric.buildActivity(AiWuSplashActivity.class, Hosts.nextStarted(again)).setup().get();
        Hosts.idle(2000);
        // The previous update dialog is still the latest until the new one appears, so waiting for
        // a change avoids reading the old one.
        Hosts.waitFor(() -> ShadowDialog.getLatestDialog() != update);
        AlertDialog secondDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("检测到游戏存在新版本，是否去更新？", Shadows.shadowOf(secondDialog).getMessage().toString());
        secondDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Hosts.idle(100);
        Intent toGame = Hosts.nextStarted(second);
        assertEquals(MainActivity.class.getName(), toGame.getComponent().getClassName());
        assertFalse(dataSave.exists());
        Activity game = Robolectric.buildActivity(MainActivity.class, toGame).setup().get();
        Hosts.idle(100);
        assertTrue(Hosts.windows(game).stream().anyMatch(v -> v instanceof MainMenuFloatBallView));
    }

    @Test
    public void policyLinkOpensThePageAndBackReturns() {
        AiwuAgreementActivity agreement = Robolectric.buildActivity(AiwuAgreementActivity.class).setup().get();
        View root = agreement.getWindow().getDecorView();
        TextView message = root.findViewWithTag("messageView");
        // The message must hold exactly one clickable link, the policy link.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(message);
        assertEquals(View.VISIBLE, root.findViewWithTag("detailView").getVisibility());
        assertTrue(Shadows.shadowOf((android.webkit.WebView) root.findViewWithTag("webView")).getLastLoadedUrl()
                .endsWith("PackageName=com.norvinor"));
        // Back first closes the detail page and shows the main view again, rather than leaving the
        // activity.
        agreement.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, root.findViewWithTag("detailView").getVisibility());
        assertEquals(View.VISIBLE, root.findViewWithTag("mainView").getVisibility());
    }

    @Test
    @SuppressWarnings("removal")
    public void disagreeEndsTheApp() {
        AiwuAgreementActivity agreement = Robolectric.buildActivity(AiwuAgreementActivity.class).setup().get();
        // The exit button calls System.exit(0). A SecurityManager that throws in checkExit stops
        // the JVM from ending and records the code. Since Java 18, setSecurityManager throws
        // UnsupportedOperationException unless the JVM starts with java.security.manager=allow.
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit trapped");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            agreement.getWindow().getDecorView().findViewWithTag("exitView").performClick();
        } catch (SecurityException expected) {
            // System.exit(0) was called.
        } finally {
            // The previous manager is restored even on failure, so later tests can exit normally.
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
        assertTrue(agreement.isFinishing());
    }

    @Test
    public void closedModulesAreSkipped() throws Exception {
        ModuleConfig config = new ModuleConfig();
        // Only launchModule is set, so every other module counts as closed: no dialog, no toast
        // and no floating menu.
        config.loadFromJson("{\"launchModule\":{\"activityName\":\"com.norvinor.MainActivity\"}}");
        Hosts.setField(AppConfig.getInstance(), "moduleConfig", config);
        Activity splash = Robolectric.buildActivity(AiWuSplashActivity.class).setup().get();
        Hosts.idle(100);
        assertEquals(MainActivity.class.getName(), Hosts.nextStarted(splash).getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        assertNull(FloatMenuController.instance);
    }

    @Test
    public void openSaveModuleWithNoSavesGoesStraightOn() throws Exception {
        ModuleConfig config = new ModuleConfig();
        // An open save module with an empty list must not wait for anything and goes straight to
        // the game.
        config.loadFromJson("{\"saveModule\":{\"isOpen\":true,\"list\":[]},"
                + "\"launchModule\":{\"activityName\":\"com.norvinor.MainActivity\"}}");
        Hosts.setField(AppConfig.getInstance(), "moduleConfig", config);
        Activity splash = Robolectric.buildActivity(AiWuSplashActivity.class).setup().get();
        Hosts.waitFor(splash::isFinishing);
        assertEquals(MainActivity.class.getName(), Hosts.nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void saveUnzipWorksAgainAfterAFailedOne() throws Exception {
        Activity splash = Robolectric.buildActivity(AiWuSplashActivity.class).get();
        String target = splash.getCacheDir() + "/inject";
        // A missing asset fails after the temporary zip is made.
        assertFalse(AssetFileUtil.unzipAsset(splash, "25game/save/missing.zip", target, true));
        assertTrue(AssetFileUtil.unzipAsset(splash, "25game/save/a.zip", target, true));
        assertTrue(new File(target, "files/save/slot1.sav").exists());
    }

    @Test
    public void sharedStorageSaveAsksForAccessFirst() throws Exception {
        ModuleConfig config = new ModuleConfig();
        // An "sdcard" save with an empty filePath is unpacked at the root of external storage, as
        // the check at the end shows. Writing there needs all-files access first.
        config.loadFromJson("{\"saveModule\":{\"isOpen\":true,\"list\":[{\"fileType\":\"sdcard\","
                + "\"fileSave\":\"25game/save/a.zip\",\"filePath\":\"\",\"isEncrypt\":true}]},"
                + "\"launchModule\":{\"activityName\":\"com.norvinor.MainActivity\"}}");
        Hosts.setField(AppConfig.getInstance(), "moduleConfig", config);
        Activity splash = Robolectric.buildActivity(AiWuSplashActivity.class).setup().get();
        Hosts.idle(100);
        Intent access = Hosts.nextStarted(splash);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, access.getAction());
        // Access is granted before the result comes back, as a user would grant it in settings.
        Hosts.grantAllFilesAccess();
        Hosts.returnResult(splash, access, Activity.RESULT_OK, null);
        Hosts.waitFor(splash::isFinishing);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "files/save/slot1.sav").exists());
    }
}
