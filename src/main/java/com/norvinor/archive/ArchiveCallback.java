/*
 * Callbacks for the extraction stage: start, success, error message and conflict.
 */
package com.norvinor.archive;

public interface ArchiveCallback {
    void onExtracted();
    void onError(String message);
    void onConflict();
    void onExtractStarted();
}
