/*
 * Receives the outcome of an HTTP request: either the response body or a bare failure.
 */
package com.norvinor.update;

public interface HttpCallBack {
    void onSuccess(String data);
    void onFailure();
}
