/*
 * Keeps a process-wide map from applet id to the ComponentHost made for it: createHost builds and
 * registers a host, getHost looks one up, and removeHost drops the entry.
 */
package com.syvonix.lib.applet.main.host

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.component.ComponentCallback

/**
 * The component hosts of this process, one per applet.
 */
object ComponentHostManager {
    private val hosts = HashMap<String, ComponentHost>()

    /**
     * A second host made for the same appId replaces the earlier entry, and getHost no longer
     * reaches the earlier host.
     */
    fun createHost(
        activity: FragmentActivity, finAppInfo: FinAppInfo, singleTask: Boolean, singleProcess: Boolean,
        extensionApiWhiteList: List<String>?, error: Error?, appConfigJson: String, appInfoJson: String,
        callback: ComponentCallback
    ): ComponentHost = ComponentHost(
        activity, finAppInfo, singleTask, singleProcess, extensionApiWhiteList, error, appConfigJson, appInfoJson, callback
    ).also { hosts[finAppInfo.appId] = it }

    /** The component host of the applet, while it is embedded. */
    fun getHost(appId: String): ComponentHost? = hosts[appId]

    /**
     * Only the map entry goes; the host itself is not released or destroyed here.
     */
    fun removeHost(appId: String) {
        hosts.remove(appId)
    }
}
