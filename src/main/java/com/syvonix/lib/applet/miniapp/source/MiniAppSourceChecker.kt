package com.syvonix.lib.applet.miniapp.source

import com.syvonix.lib.applet.streamload.config.StreamLoadConfig

/**
 * Stream loading is switched on per applet id in StreamLoadConfig.
 */
object MiniAppSourceChecker {
    /** The applet's source files are taken from its stream package as they are needed. */
    @JvmStatic
    fun check(appId: String): Boolean = StreamLoadConfig.isEnabled(appId)
}
