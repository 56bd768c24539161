/*
 * Robolectric tests of the Migrate screen. The first test checks that a run copies bundled data
 * into the external cache, sets a preference flag and starts Splash. It then checks that a second
 * run, with the flag set, skips the copy but still opens Splash. The other test pauses and resumes
 * during the wait before the copy. It checks that the work is not queued again and that tapping
 * the permission row starts nothing.
 */
package com.norvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class MigrateTest {
    @Test
    public void copiesBundledDataMarksVersionAndOpensSplashOnce() throws Exception {
        Hosts.setUpDevice();
        ActivityController<Migrate> first = Robolectric.buildActivity(Migrate.class).setup();
        File copied = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(),
                "migrated.sav");
        // Bundled data needs no permission: the copy starts 5 s after the check.
        Hosts.waitFor(() -> {
            // Advances the looper clock 500 ms per poll, so the five-second wait passes within a
            // few polls.
            Hosts.idle(500);
            return first.get().isFinishing();
        });
        assertEquals("migrated save data\n", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));
        Intent next = Hosts.nextStarted(first.get());
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        // This flag is what lets the second run skip the copy.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("25game", 0)
                .getBoolean("sp_key_name_is_migrate_1.0", false));

        // Deleting the copy shows whether the second run copies again.
        copied.delete();
        ActivityController<Migrate> second = Robolectric.buildActivity(Migrate.class).setup();
        Hosts.waitFor(() -> {
            Hosts.idle(500);
            return second.get().isFinishing();
        });
        assertEquals(Splash.class.getName(), Hosts.nextStarted(second.get()).getComponent().getClassName());
        assertFalse(copied.exists());
    }

    @Test
    public void comingBackDuringTheWaitCopiesOnceAndTheNoPermissionRowAsksNothing() throws Exception {
        Hosts.setUpDevice();
        ActivityController<Migrate> migrate = Robolectric.buildActivity(Migrate.class).setup();
        // Reads the private executor to count the tasks Migrate hands it.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field(migrate.get(), "executor");
        // Waits for the first task, the check, to finish, so the pause lands in the wait before
        // the copy.
        Hosts.waitFor(() -> executor.getCompletedTaskCount() == 1);
        // The user leaves and comes back during the 5 s before the copy.
        migrate.pause().resume();
        TextView row = (TextView) field(migrate.get(), "permissionStatus");
        Hosts.waitFor(() -> {
            Hosts.idle(100);
            return "无需权限".equals(row.getText().toString());
        });
        row.performClick();
        // A null here means the tap started no activity.
        assertNull(Hosts.nextStarted(migrate.get()));
        Hosts.waitFor(() -> {
            Hosts.idle(500);
            return migrate.get().isFinishing();
        });
        // Extra clock time, so a copy queued a second time would already have been submitted
        // before the count.
        Hosts.idle(5000);
        // Exactly two tasks were ever submitted, so the resume queued no further work.
        assertEquals(2, executor.getTaskCount());
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
