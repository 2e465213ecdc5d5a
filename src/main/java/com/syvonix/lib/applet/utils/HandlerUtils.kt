/*
 * Hands out one Handler on the main looper, created on first use.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

object HandlerUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun mainHandler(): Handler = mainHandler
}
