/*
 * Collects SDK events in memory and logs each one: load failures go into events as maps of named
 * fields, and analytics Event objects go into reports. Each of the two record methods only names
 * an event type and passes its arguments to record, which puts the type under the key "event"
 * ahead of the fields.
 */
package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.Event

/** The SDK's record of failed loads, kept for reporting. */
val eventRecorder = EventRecorder()

class EventRecorder {
    val events = mutableListOf<Map<String, Any>>()

    fun recordFrameworkLoadFailed(
        appId: String, version: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, reqAction: String, error: String, timestamp: Long
    ) = record(
        "framework_load_failed", "appId" to appId, "version" to version, "sequence" to sequence,
        "inGrayRelease" to inGrayRelease, "frameworkVersion" to frameworkVersion, "groupId" to groupId,
        "apiServer" to apiServer, "reqAction" to reqAction, "error" to error, "timestamp" to timestamp
    )

    fun recordLoadFailEvent(
        appId: String, appVersion: String, baseVersion: Int, isOpen: Boolean, startupParams: String,
        extra: String, apiServer: String, error: String, timestamp: Long
    ) = record(
        "applet_load_failed", "appId" to appId, "appVersion" to appVersion, "baseVersion" to baseVersion,
        "isOpen" to isOpen, "startupParams" to startupParams, "extra" to extra, "apiServer" to apiServer,
        "error" to error, "timestamp" to timestamp
    )

    /** The analytics events of the applets, in order. */
    val reports = mutableListOf<Event<*>>()

    fun recordEvent(event: Event<*>) {
        // Synchronizes on the list itself, the same lock pattern that record uses for events.
        synchronized(reports) { reports.add(event) }
        FLog.d("EventRecorder", "${event.api_name} ${event.applet_id}")
    }

    private fun record(name: String, vararg fields: Pair<String, Any>) {
        // For example, recordLoadFailEvent produces a map whose "event" is "applet_load_failed",
        // followed by its nine named fields.
        val event = mapOf("event" to name, *fields)
        synchronized(events) { events.add(event) }
        FLog.d("EventRecorder", event.toString())
    }
}
