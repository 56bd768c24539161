/*
 * Robolectric tests of the two archive screens, each started with an operation extra, an optional
 * file Uri and a version code. The run helper starts a screen and advances the looper a second at
 * a time until the screen finishes or a dialog is shown. status reads the step line by its view
 * tag, and dialogMessage reads the latest dialog. The tests round-trip a preferences file and an
 * external file through export and import. They also cover an entry that climbs out of its root, a
 * missing Uri, an error naming a file with a comma, backing out before the start, and a version
 * mismatch.
 */
package com.norvinor.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.norvinor.Hosts;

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
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Save export and import as the box app starts them: an intent with the operation and a Uri. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    private Context app;
    /**
     * Lives in the app's data folder, the parent of files/, which the Sandbox root stands for.
     */
    private File prefs;
    private File external;

    @Before
    public void setUp() throws Exception {
        Hosts.setUpDevice();
        app = RuntimeEnvironment.getApplication();
        // The manifest's aiwu.archive.path is "Sandbox:shared_prefs,External:files".
        prefs = new File(app.getFilesDir().getParentFile(), "shared_prefs/game.xml");
        // Both roots are the parents of the app's files folders ("files" on a device).
        external = new File(app.getExternalFilesDir(null).getParentFile(), "files/slot.sav");
        // Known contents that the import must restore after the test changes them.
        write(prefs, "<map>level 3</map>");
        write(external, "slot data");
    }

    @Test
    public void awExportsThenImportsBack() throws Exception {
        // The two screens end an export with different result codes: 99 here, RESULT_OK for the
        // other.
        exportThenImport(AWArchiveActivity.class, 99);
    }

    @Test
    public void ncExportsThenImportsBack() throws Exception {
        exportThenImport(NcArchiveActivity.class, Activity.RESULT_OK);
    }

    private void exportThenImport(Class<? extends Activity> screen, int exportResult) throws Exception {
        File zip = new File(app.getCacheDir(), "export.zip");
        Activity exporter = run(screen, "Export", zip, 0);
        assertEquals(exportResult, Shadows.shadowOf(exporter).getResultCode());
        Intent result = Shadows.shadowOf(exporter).getResultIntent();
        // The result carries the app's version as string extras.
        assertEquals("1", result.getStringExtra("versionCode"));
        assertEquals("1.0", result.getStringExtra("versionName"));
        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                names.add(entry.getName());
            }
        }
        // Each entry is stored under archive/, then its root's name, then its path below that
        // root.
        assertTrue(names.toString(), names.contains("archive/Sandbox/shared_prefs/game.xml"));
        assertTrue(names.toString(), names.contains("archive/External/files/slot.sav"));

        // Changes one file and removes the other, so the import must both overwrite and recreate.
        write(prefs, "<map>level 9</map>");
        external.delete();
        // Version code 1 matches the version the export recorded, so no warning is expected.
        run(screen, "Import", zip, 1);
        assertEquals("<map>level 3</map>", read(prefs));
        assertEquals("slot data", read(external));
        assertEquals("导入存档成功,请重启游戏", dialogMessage());
    }

    @Test
    public void importRefusesEntryEscapingItsRoot() throws Exception {
        File zip = new File(app.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry whose .. steps climb out of the Sandbox root.
            out.putNextEntry(new ZipEntry("archive/Sandbox/../../escaped.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        Activity importer = run(AWArchiveActivity.class, "Import", zip, 1);
        // Nothing may appear above the app's data folder.
        assertFalse(new File(app.getFilesDir().getParentFile().getParentFile(), "escaped.txt").exists());
        assertTrue(status(importer).contains("文件路径类型错误V2"));
        assertTrue(dialogMessage().contains("文件路径类型错误V2"));
    }

    @Test
    public void missingUriEndsInErrorLineAndDialog() throws Exception {
        // No Uri extra at all.
        Activity exporter = run(NcArchiveActivity.class, "Export", null, 0);
        assertTrue(status(exporter).contains("路径信息错误"));
        assertTrue(dialogMessage().contains("路径信息错误"));
        // The result code stays 0 (RESULT_CANCELED), the default when no result is set.
        assertEquals(0, Shadows.shadowOf(exporter).getResultCode());
    }

    @Test
    public void errorTextWithCommaEndsInTheErrorDialog() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(AWArchiveActivity.class, NcArchiveActivity.class)) {
            // The missing file's error text names it, comma included.
            Activity importer = run(screen, "Import", new File(app.getCacheDir(), "saves,1.zip"), 1);
            assertTrue(status(importer).contains("saves,1.zip"));
            assertTrue(dialogMessage().contains("saves,1.zip"));
            // Clears the latest dialog, so the next screen's dialog is the one read.
            ShadowDialog.reset();
        }
    }

    @Test
    public void backBeforeTheStartEndsTheScreenWithNothingRun() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(AWArchiveActivity.class, NcArchiveActivity.class)) {
            File zip = new File(app.getCacheDir(), "cancelled.zip");
            Intent intent = new Intent(app, screen).putExtra("operation_type", "Export")
                    .putExtra("filePathUri", Uri.fromFile(zip));
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            // Back right after setup, before the first timed step.
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
            // Ten seconds of looper time, so any step still posted would run.
            Hosts.idle(10000);
            assertFalse(zip.exists());
            assertFalse(status(controller.get()).contains("初始化中"));
            // A Duration of zero means nothing is left queued on the main looper.
            assertFalse(Shadows.shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        }
    }

    @Test
    public void otherVersionWarnsAndStillImports() throws Exception {
        File zip = new File(app.getCacheDir(), "export.zip");
        run(AWArchiveActivity.class, "Export", zip, 0);
        write(prefs, "changed");
        // Version code 7 differs from the exported 1, which warns but still imports.
        Activity importer = run(AWArchiveActivity.class, "Import", zip, 7);
        assertTrue(status(importer).contains("存档版本和当前游戏版本不一致"));
        assertEquals("<map>level 3</map>", read(prefs));
        assertEquals("导入存档成功,请重启游戏", dialogMessage());
    }

    /**
     * A null zip leaves out the Uri extra entirely. versionCode is always put, as a long.
     */
    private Activity run(Class<? extends Activity> screen, String operation, File zip, long versionCode) {
        Intent intent = new Intent(app, screen).putExtra("operation_type", operation);
        if (zip != null) {
            intent.putExtra("filePathUri", Uri.fromFile(zip));
        }
        intent.putExtra("versionCode", versionCode);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Each step line plays for one to four seconds.
        for (int i = 0; i < 60 && !activity.isFinishing() && ShadowDialog.getLatestDialog() == null; i++) {
            Hosts.idle(1000);
        }
        return activity;
    }

    private static String status(Activity activity) {
        // Finds the status line by its view tag, not by id.
        return ((TextView) activity.getWindow().getDecorView().findViewWithTag("tv_status_hint")).getText().toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    private static void write(File file, String text) throws Exception {
        // Creates parent folders first, since the shared_prefs and external files folders may not
        // exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
