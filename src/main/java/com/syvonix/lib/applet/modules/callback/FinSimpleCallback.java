package com.syvonix.lib.applet.modules.callback;

/**
 * The result of an SDK task: one onSuccess or one onError.
 */
public abstract class FinSimpleCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(int code, String error);
}
