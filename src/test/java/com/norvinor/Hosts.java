package com.norvinor;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers for the host's part: time, started intents, activity results, files. */
public final class Hosts {
    private Hosts() {
    }

    /** Lets the main looper run the given milliseconds of its clock. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Real wall-clock time, not looper time: 10 s in all.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The real sleep lets other threads run before their posted work is drained.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * A freshly installed app on a device: the app's uid in the package manager and a shared
     * storage volume, which the system's storage checks read, and no all-files access yet.
     */
    public static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        // MODE_ERRORED means denied.
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
    }

    private static void setAllFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** The user's answer on the system's all-files access screen: granted. */
    public static void grantAllFilesAccess() {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Sets both the app-op and the runtime permissions, so checks through AppOpsManager and
        // through checkSelfPermission both report granted.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The views that the app added to the activity's window manager (floating windows). */
    public static List<View> windows(Activity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        List<View> views = new ArrayList<>(windowManager.getViews());
        // Drops the activity's own window, leaving only the views the app added.
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    public static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    public static void returnResult(Activity activity, Intent request, int resultCode, Intent data) {
        Shadows.shadowOf(activity).receiveResult(request, resultCode, data);
        // Running the looper lets onActivityResult and whatever it posts finish before the caller
        // goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth first. Failed deletes are ignored, and a missing file does nothing.
     */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }


    /** Sets a private static field, as a fresh process would have it. */
    public static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on exactly this class.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        // Looked up on the runtime class, so a field declared on a superclass is not found.
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
