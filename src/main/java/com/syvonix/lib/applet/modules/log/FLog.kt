/*
 * Wraps android.util.Log so that a null message is logged as an empty string.
 */
package com.syvonix.lib.applet.modules.log

import android.util.Log

/**
 * The SDK's log.
 */
object FLog {
    @JvmStatic
    fun d(tag: String, msg: String?, t: Throwable? = null) {
        Log.d(tag, msg.orEmpty(), t)
    }

    @JvmStatic
    fun w(tag: String, msg: String?) {
        Log.w(tag, msg.orEmpty())
    }

    @JvmStatic
    fun e(tag: String, msg: String?, t: Throwable? = null) {
        Log.e(tag, msg.orEmpty(), t)
    }
}
