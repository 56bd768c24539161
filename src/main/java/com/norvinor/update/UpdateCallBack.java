/*
 * Receives an update check's verdict; UpdateManager passes false and 0 when no update exists.
 */
package com.norvinor.update;

public interface UpdateCallBack {
    void onResult(boolean isHaveNewVersion, long appId);
}
