/*
 * Wraps a native speed setter behind a lazily created shared instance. Callers must load the
 * native library through loadLibrary before calling applySpeed, because setSpeed has no Java body.
 */
package com.mitanor.speed;

public class GameSpeed {
    public static GameSpeed instance;

    public static GameSpeed getInstance() {
        if (instance == null) {
            instance = new GameSpeed();
        }
        return instance;
    }

    public void loadLibrary(String soFileName) {
        System.loadLibrary(soFileName);
    }

    public void applySpeed(float speed) {
        setSpeed(speed);
    }

    // Implemented in the native library loaded through loadLibrary.
    public native void setSpeed(float speed);
}
