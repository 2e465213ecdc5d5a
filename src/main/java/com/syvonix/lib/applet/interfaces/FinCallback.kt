package com.syvonix.lib.applet.interfaces

/**
 * The result of an SDK call: one onSuccess or one onError, with progress before it.
 */
interface FinCallback<T> {
    fun onSuccess(result: T?)

    /**
     * For example, init reports 10001 when it is given no store.
     */
    fun onError(code: Int, error: String?)

    fun onProgress(status: Int, info: String?)
}
