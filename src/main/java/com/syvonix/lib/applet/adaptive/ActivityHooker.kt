/*
 * One hooker per activity, made on first request, relays each configuration change to its
 * callbacks in the order they registered.
 */
package com.syvonix.lib.applet.adaptive

import android.app.Activity
import android.content.res.Configuration
import androidx.fragment.app.FragmentActivity
import java.util.WeakHashMap

/**
 * Passes an activity's configuration changes to the adaptive callbacks registered for it.
 */
class ActivityHooker private constructor() {

    interface AdaptiveCallback {
        fun onConfigurationChanged(newConfig: Configuration)
    }

    private val callbacks = mutableListOf<AdaptiveCallback>()

    fun register(callback: AdaptiveCallback) {
        // A duplicate is skipped, so each callback hears a change once.
        if (callback !in callbacks) callbacks.add(callback)
    }

    fun unregister(callback: AdaptiveCallback) {
        callbacks.remove(callback)
    }

    /**
     * Iterates a copy, so a callback may unregister during dispatch.
     */
    fun dispatchConfigurationChanged(newConfig: Configuration) = callbacks.toList().forEach { it.onConfigurationChanged(newConfig) }

    companion object {
        /**
         * Weak keys let a hooker go once its activity is unreachable.
         */
        private val hookers = WeakHashMap<Activity, ActivityHooker>()

        @JvmStatic
        fun get(activity: FragmentActivity): ActivityHooker = hookers.getOrPut(activity) { ActivityHooker() }
    }
}
