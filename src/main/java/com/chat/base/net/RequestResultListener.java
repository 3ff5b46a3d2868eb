package com.chat.base.net;

/**
 * The result of one API call, on the main thread.
 */
public interface RequestResultListener<T> {
    void onSuccess(T result);

    void onFail(int code, String msg);
}
