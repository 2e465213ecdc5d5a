package com.syvonix.lib.applet.main.tracker

import com.syvonix.lib.applet.modules.log.FLog

/**
 * Traces the steps of an applet start (framework info, download, unzip) with their times.
 */
class EventTracker {
    val events = mutableListOf<String>()

    fun track(event: String, isStreamLoad: Boolean, extra: Map<String, Long> = emptyMap()) {
        val entry = "$event streamLoad=$isStreamLoad at=${System.currentTimeMillis()} $extra"
        // Added under a lock on the list, so tracks from several threads lose no entries. Readers
        // should lock it too.
        synchronized(events) { events.add(entry) }
        FLog.d("EventTracker", entry)
    }
}
