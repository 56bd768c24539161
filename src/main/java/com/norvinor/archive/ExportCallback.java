/*
 * Callbacks for the copy-done and zip-outcome stages of an export.
 */
package com.norvinor.archive;

public  interface ExportCallback {
    void onZipped();
    void onZipFailed(String message);
    void onCopied();
}
