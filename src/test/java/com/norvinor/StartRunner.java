/*
 * Starts the app from its launcher intent and polls it up to 80 times. Each poll is a 50 ms real
 * sleep plus 250 ms of looper time, so work posted by other threads and by the clock both get to
 * run. A poll reports the screen when its visible text changes and reports each newly shown dialog
 * once. It then drains the intents that screen started. Reports share one counter, so the PNG
 * names follow the order of events.
 */
package com.norvinor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvinor.stub.BoxServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command's runner (the host's part, not a test; kept out of surefire's default
 * includes): starts the manifest's LAUNCHER activity, lets time pass, follows every activity that a
 * screen starts inside this package, prints intents to outside apps, grants the system's permission
 * screens as a user would, and prints each screen's visible texts and dialogs with a PNG of each
 * under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    /**
     * Output folder relative to the working directory, emptied at the start of each run.
     */
    private final File out = new File("target/start");
    /**
     * Running number that prefixes each report's PNG name.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // Blocks until BoxServer reports running, before any screen opens.
        BoxServer.awaitRunning();
        Hosts.setUpDevice();
        Hosts.deleteTree(out);
        out.mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = open(launch);
        List<Dialog> seen = new ArrayList<>();
        // Starts empty, so the first poll reports the launch screen unless that screen shows no
        // text at all.
        String shown = "";
        for (int tick = 0; tick < 80; tick++) {
            Thread.sleep(50);
            Hosts.idle(250);
            String now = texts(screen.getWindow().getDecorView());
            if (!now.equals(shown)) {
                shown = now;
                report(screen.getClass().getSimpleName(), screen.getWindow().getDecorView(), now);
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // A dialog is reported once even if it stays shown across polls. isShowing skips
                // ones already dismissed.
                if (dialog.isShowing() && !seen.contains(dialog)) {
                    seen.add(dialog);
                    report("dialog", dialog.getWindow().getDecorView(), texts(dialog.getWindow().getDecorView()));
                }
            }
            Intent next;
            // Drains every intent started since the last poll. After a switch, the next call reads
            // from the new screen.
            while ((next = Hosts.nextStarted(screen)) != null) {
                if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(next.getAction())) {
                    System.out.println("[start] system screen " + next.getAction() + ": the user grants it");
                    Hosts.grantAllFilesAccess();
                    Hosts.returnResult(screen, next, Activity.RESULT_OK, null);
                } else if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(screen.getPackageName())) {
                    // The old screen is left as it is. Only the new one is polled from here on.
                    screen = open(next);
                    shown = "";
                    // The loop's increment turns this 0 into 1, so the new screen gets ticks 1 to
                    // 79, that is 79 more polls.
                    tick = 0;
                } else {
                    System.out.println("[start] intent to an outside app: " + next);
                }
            }
        }
        System.out.println("[start] done on " + screen.getClass().getName());
    }

    private Activity open(Intent intent) {
        System.out.println("[start] opening " + intent.getComponent().getClassName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start and resume with the started intent, so the new activity
            // sees the same extras.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report(String name, View root, String texts) throws Exception {
        // E.g. the third report, if it is a dialog, is 03-dialog.png.
        File png = new File(out, String.format("%02d-%s.png", ++shots, name));
        // A view that is not laid out yet has zero size. The PNG is then not written, though its
        // path is still printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream file = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
        }
        System.out.println("[start] " + name + " (" + png.getPath() + "):" + texts);
    }

    private static String texts(View view) {
        StringBuilder result = new StringBuilder();
        collect(view, result);
        return result.toString();
    }

    private static void collect(View view, StringBuilder result) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out. Buttons and edit fields are TextViews too, so their labels are
        // included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each line of a multi-line text gets the same indent and bar, so it stays grouped in
            // the log.
            result.append("\n    | ").append(((TextView) view).getText().toString().replace("\n", "\n    | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }
}
