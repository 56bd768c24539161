/*
 * Callback that receives a single string value through onValue.
 */
package com.norvinor.translate.callback;

public interface StringCallback {
    void onValue(String string);
}
