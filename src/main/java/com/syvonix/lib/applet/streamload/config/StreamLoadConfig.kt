package com.syvonix.lib.applet.streamload.config

import java.util.Collections

/**
 * The stream-loaded applets: those installed as a stream package, whose files the game container
 * takes from their package as they are asked for, as their load found them.
 */
object StreamLoadConfig {
    /**
     * Synchronized, so single add, remove and contains calls from different threads keep the set
     * whole.
     */
    private val enabled = Collections.synchronizedSet(HashSet<String>())

    fun isEnabled(appId: String): Boolean = appId in enabled

    fun setEnabled(appId: String, streamLoaded: Boolean) {
        // false removes the id, so a later zip load of the same applet is not treated as streamed.
        if (streamLoaded) enabled.add(appId) else enabled.remove(appId)
    }
}
