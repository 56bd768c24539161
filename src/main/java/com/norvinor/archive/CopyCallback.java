/*
 * Callback contract for the start, end or failure of a copy step.
 */
package com.norvinor.archive;

public interface CopyCallback {
    void onCopyError(String message);
    void onCopyStarted();
    void onCopyFinished();

}
