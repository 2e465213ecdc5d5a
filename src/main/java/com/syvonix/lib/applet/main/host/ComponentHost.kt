/*
 * Embeds an applet as a view inside a container owned by the caller's activity, and rebuilds
 * itself by swapping in a fresh host rather than reloading in place. The raw config and app-info
 * JSON strings are kept so that restartApplet can parse them again with a new path and query. Both
 * restartApplet and onNewStart follow the same order: read the parent container, destroy this
 * host, detach its view, then have ComponentHostManager create a new host. That new host's view is
 * added to the same container and started. onDestroy also removes this host's appId from
 * ComponentHostManager.
 */
package com.syvonix.lib.applet.main.host

import androidx.fragment.app.FragmentActivity
import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.getGson
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.component.ComponentCallback

class ComponentHost(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    isSingleTask: Boolean,
    isSingleProcess: Boolean,
    extensionApiWhiteList: List<String>?,
    appError: Error?,
    private val appConfigJson: String,
    private val appInfoJson: String,
    private val componentCallback: ComponentCallback
) : Host(
    activity, finAppInfo, isSingleTask, isSingleProcess,
    extensionApiWhiteList, appError
) {

    companion object {

        private const val TAG = "ComponentHost"
    }

    /**
     * Rebuilds the component from the stored JSON strings with a new page path and query. If
     * either parse fails, it returns without touching the current host, so a bad string leaves the
     * old view running.
     */
    override fun restartApplet(appId: String?, path: String?, query: String?) {
        FLog.d(TAG, "restartApplet pagePath:$path query:$query")
        val finAppInfo = parseFinAppInfo(appInfoJson, path, query) ?: return
        val finAppConfig: FinAppConfig
        try {
            finAppConfig = getGson().fromJson(appConfigJson, FinAppConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // The container is captured before teardown because, once removeHostView detaches the
        // view, hostView().parent no longer leads to it.
        val container = hostView().parent as ViewGroup
        onDestroy()
        removeHostView(container)
        // The environment is set up from the freshly parsed config before the replacement host is
        // created.
        FinAppEnv.setup(finAppConfig, isSingleTask)
        createAndAddHost(
            container,
            activity,
            finAppInfo,
            isSingleTask,
            isSingleProcess,
            extensionApiWhiteList,
            error,
            appConfigJson,
            appInfoJson,
            componentCallback
        )
    }

    fun onNewStart(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        extensionApiWhiteList: List<String>?,
        error: Error?,
        originalFinAppConfig: String,
        originalFinAppInfo: String,
        callback: ComponentCallback
    ) {
        FLog.d(TAG, "onNewStart")
        // The host is recreated unless the current one can be reused
        var shouldRecreate = true
        // When the load delegate does not demand recreation, the new app info goes to the
        // controller first, and the host is rebuilt only if canReuse() returns false.
        if (!controller().loadDelegate().shouldRecreateHost()) {
            setAppInfoUpdated(controller().updateAppInfo(finAppInfo))
            shouldRecreate = !canReuse()
        }
        if (shouldRecreate) {
            val container = hostView().parent as ViewGroup
            onDestroy()
            removeHostView(container)
            createAndAddHost(
                container,
                activity,
                finAppInfo,
                isSingleTask,
                isSingleProcess,
                extensionApiWhiteList,
                error,
                originalFinAppConfig,
                originalFinAppInfo,
                callback
            )
        } else {
            // A reused host keeps its view and controller and just resumes the pending load.
            controller().loadDelegate().resumeLoad()
        }
    }

    private fun createAndAddHost(
        container: ViewGroup,
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        extensionApiWhiteList: List<String>?,
        error: Error?,
        originalFinAppConfig: String,
        originalFinAppInfo: String,
        callback: ComponentCallback
    ) {
        val host = ComponentHostManager.createHost(
            activity, finAppInfo, isSingleTask, isSingleProcess,
            extensionApiWhiteList, error, originalFinAppConfig,
            originalFinAppInfo, callback
        )
        // The view is attached to the container before start() is called on the new host.
        container.addView(host.hostView())
        host.start()
    }

    override fun onDestroy() {
        // release() runs only when the activity itself is finishing or destroyed; otherwise
        // teardown is left to super.onDestroy().
        if (activity.isFinishingOrDestroyed()) {
            release()
        }
        super.onDestroy()
        // Removes this appId's entry from ComponentHostManager after the base teardown.
        ComponentHostManager.removeHost(appId)
    }

    fun getComponentCallback() = componentCallback

    fun removeHostView(container: ViewGroup? = null) {
        // The lifecycle fragment is shared by the activity's hosts: only this host stops hearing it.
        lifecycleRegistry.removeObserver(this)
        // Without an explicit container, the view must still be attached, since its current parent
        // is cast to ViewGroup.
        val parent = container ?: (hostView().parent as ViewGroup)
        parent.removeView(hostView())
    }
}
