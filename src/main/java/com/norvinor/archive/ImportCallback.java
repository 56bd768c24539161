/*
 * Callback contract for the parameter check of an import and its messages.
 */
package com.norvinor.archive;

public interface ImportCallback {
    void onParamsChecked();
    void onImportMessage(String message);
    void onImportError(String errorMessage);
    void onCheckingParams();
}
