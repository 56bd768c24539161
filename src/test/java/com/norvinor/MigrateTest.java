package com.norvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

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
            Hosts.idle(500);
            return first.get().isFinishing();
        });
        assertEquals("migrated save data\n", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));
        Intent next = Hosts.nextStarted(first.get());
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("25game", 0)
                .getBoolean("sp_key_name_is_migrate_1.0", false));

        copied.delete();
        ActivityController<Migrate> second = Robolectric.buildActivity(Migrate.class).setup();
        Hosts.waitFor(() -> {
            Hosts.idle(500);
            return second.get().isFinishing();
        });
        assertEquals(Splash.class.getName(), Hosts.nextStarted(second.get()).getComponent().getClassName());
        assertFalse(copied.exists());
    }
}
