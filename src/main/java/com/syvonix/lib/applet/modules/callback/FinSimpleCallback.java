package com.syvonix.lib.applet.modules.callback;

/**
 * The result of an SDK task: one onSuccess or one onError.
 */
public abstract class FinSimpleCallback<T> {
    public abstract void onSuccess(T result);

    /**
     * code tells the failures apart, e.g. 13021 when no local-interface handler is set.
     */
    public abstract void onError(int code, String error);

    /** Progress before the result, with its status code and info (JSON); by default not heard. */
    public void onProgress(int status, String info) {
    }
}
