package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * What the applet screens of this process share: the SDK config they were started with and the
 * performance entries they traced.
 */
class FinContext(val finAppConfig: FinAppConfig) {
    val performanceManager = PerformanceManager()
}

class PerformanceManager {
    private val started = HashMap<String, Performance>()
    private val performances = mutableListOf<Performance>()

    fun traceEventStart(performance: Performance) = synchronized(this) {
        // A second start with the same name replaces the first, unended one.
        started[performance.name] = performance
    }

    /** Ends the entry of the same name, which lasted from its start until now (or its own startTime). */
    fun traceEventEnd(performance: Performance) = synchronized(this) {
        started.remove(performance.name)?.let {
            // Started at 1000 and ended with startTime 1500 gives duration 500. An end with no
            // matching start is dropped.
            val end = if (performance.startTime > 0) performance.startTime else System.currentTimeMillis()
            it.duration = end - it.startTime
            performances.add(it)
        }
    }

    fun addPerformance(performance: Performance) = synchronized(this) {
        performances.add(performance)
    }

    /**
     * A copy, so callers can read it while other threads trace.
     */
    fun getPerformanceList(): List<Performance> = synchronized(this) { performances.toList() }
}
