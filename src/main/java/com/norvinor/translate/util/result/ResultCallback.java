/*
 * Receives the result code and data Intent of a finished activity.
 */
package com.norvinor.translate.util.result;

import android.content.Intent;

public interface ResultCallback {
    void onResult(int code, Intent intent);
}
