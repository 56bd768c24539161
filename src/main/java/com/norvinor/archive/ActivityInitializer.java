package com.norvinor.archive;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class ActivityInitializer {
    /**
     * Window set-up of the archive screens: full screen, screen kept on while the archive is
     * copied, and a transparent status bar over the screen's own background.
     */
    public static void initialize(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Without this flag the status bar colour set below has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
