/*
 * Callback contract for the start, end or failure of a save step.
 */
package com.norvinor.archive;

public interface SaveCallback {
    void onSaveStarted();
    void onSaveFinished();
    void onSaveError(String message);
}
