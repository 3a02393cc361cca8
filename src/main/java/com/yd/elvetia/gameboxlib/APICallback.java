package com.yd.elvetia.gameboxlib;

/**
 * Result of an asynchronous library call: the result (null on failure) and its code.
 */
public interface APICallback<T> {
    void onAPICallback(T result, int code);
}
