package com.norvinor.gamespeed;

import android.app.Activity;

import com.mitanor.speed.GameSpeed;

/**
 * The floating menu's 加速 item: start loads the game's speed library once and sets the configured
 * speed type as the game's speed multiple; stop sets normal speed again.
 */
public class Speed {
    private static final String LIBRARY = "GameSpeed";
    private static Speed instance;
    private boolean loaded;
    private boolean running;

    public static Speed getInstance() {
        if (instance == null) {
            instance = new Speed();
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void start(Activity activity, int speedType) {
        // The native library is loaded only on the first start.
        if (!loaded) {
            GameSpeed.getInstance().loadLibrary(LIBRARY);
            loaded = true;
        }
        GameSpeed.getInstance().applySpeed(speedType);
        running = true;
    }

    public void stop(Activity activity) {
        if (loaded) {
            // Resets to a multiple of 1. A stop before any start only clears the flag.
            GameSpeed.getInstance().applySpeed(1f);
        }
        running = false;
    }
}
