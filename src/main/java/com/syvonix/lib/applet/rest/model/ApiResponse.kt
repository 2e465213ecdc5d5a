package com.syvonix.lib.applet.rest.model

/**
 * The store's answer: data on success, errcode and error otherwise.
 */
class ApiResponse<T>(val errcode: Int = 0, val error: String? = null, val data: T? = null) {
    /**
     * Every constructor parameter has a default, so Gson can use the no-arg constructor. A body
     * without errcode keeps 0 and counts as ok.
     */
    val isOk: Boolean get() = errcode == 0

    val errMsg: String get() = error.orEmpty()
}
