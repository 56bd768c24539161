package com.norvinor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;

import com.norvinor.Hosts;
import com.norvinor.realname.AiwuRealNameActivity;
import com.norvinor.stub.BoxServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The update check from the real-name test screen's button, against the box server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Before
    public void startServer() throws Exception {
        // The update check needs the server listening before any screen asks it.
        BoxServer.awaitRunning();
    }

    @Test
    public void newerVersionShowsDialogWhoseButtonOpensTheMarket() throws Exception {
        AiwuRealNameActivity screen = Robolectric.buildActivity(AiwuRealNameActivity.class).setup().get();
        ((Button) screen.findViewById(com.norvinor.realname.R.id.button_check_update)).performClick();
        // The check runs off the main thread, so the dialog appears only after polling.
        Hosts.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("检测到游戏存在新版本，是否去更新？", Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle(100);
        Intent market = Hosts.nextStarted(screen);
        // The catalogue has com.norvinor at version 2 with AppId 36912; the manifest says 1.
        assertEquals("25scheme://com.norvinor.market/splash?AppId=36912", market.getDataString());

        // Without the box app nothing handles the scheme: the button does nothing more.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle(100);
        assertNull(Hosts.nextStarted(screen));
    }

    @Test
    public void currentVersionOrUnreachableServerGoesOnQuietly() throws Exception {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.norvinor", 0);
        // At version 2 the installed app matches the catalogue, so no update is offered.
        info.setLongVersionCode(2);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        assertEquals(Boolean.FALSE, check());

        String port = System.getProperty("https.proxyPort");
        // With the HTTPS proxy on port 1 the server cannot be reached. The check must still report
        // false and show no dialog.
        System.setProperty("https.proxyPort", "1");
        try {
            assertEquals(Boolean.FALSE, check());
        } finally {
            // The old port is restored even on failure, or later tests would lose the server.
            System.setProperty("https.proxyPort", port);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static Boolean check() throws Exception {
        AiwuRealNameActivity screen = Robolectric.buildActivity(AiwuRealNameActivity.class).setup().get();
        Boolean[] result = new Boolean[1];
        // The callback gets isNew and the market AppId. Only isNew is kept, and a null value means
        // no answer yet.
        UpdateManager.checkUpdate(screen, (isNew, appId) -> result[0] = isNew);
        Hosts.waitFor(() -> result[0] != null);
        return result[0];
    }
}
