/*
 * Empty marker type passed alongside strings to PairCallback.onPair.
 */
package com.norvinor.translate.callback;

public interface Request {
}
