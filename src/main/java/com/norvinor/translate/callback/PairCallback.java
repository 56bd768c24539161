/*
 * Callback that receives a string together with its Request.
 */
package com.norvinor.translate.callback;

public interface PairCallback {
    void onPair(String string, Request request);
}
