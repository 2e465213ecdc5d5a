package com.syvonix.lib.applet.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.ComponentHostManager
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.api.MoreMenuItemsHandler
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.component.ComponentHolder

/**
 * Starts applets for the host app, and lists the applets its user has used.
 */
class AppletApiManager internal constructor() {

    /** The current user's used applets, most recent first. */
    val usedApplets: List<FinApplet>
        get() = StoreManager.getInstance(FinAppClient.application, false).usedAppletManager()
            .getUsedApplets(FinAppClient.finAppConfig.userId)

    /**
     * Reads the whole used list from the store on each call.
     */
    fun getUsedApplet(appId: String): FinApplet? = usedApplets.firstOrNull { it.id == appId }

    /** The host app's own items of the applets' more menus; null adds none. */
    var moreMenuItemsHandler: MoreMenuItemsHandler? = null

    /**
     * Opens the applet screen for the request; callback gets the app id once the screen is started.
     * A request with offline packages first installs them into the store.
     */
    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>) {
        if (!FinAppClient.isSdkInitialized) {
            // The caller sees 10000 when the SDK is not initialized and 10002 when no store config
            // matches.
            callback.onError(10000, "SDK is not initialized")
            return
        }
        val storeConfig = storeConfigOf(request)
        if (storeConfig == null) {
            callback.onError(10002, "no store for the request")
            return
        }
        val finAppInfo = request.toFinAppInfo()
        finAppInfo.finStoreConfig = storeConfig
        val frameworkZip = finAppInfo.offlineFrameworkZipPath
        val appletZip = finAppInfo.offlineAppletZipPath
        // Both zips are needed for the offline path. With only one, the applet opens normally.
        if (frameworkZip == null || appletZip == null) {
            openApplet(context, finAppInfo, callback)
            return
        }
        val store = FinAppClient.getFinStore(storeConfig)!!
        store.checkApplet(context, finAppInfo.appId, finAppInfo.appId, finAppInfo.sequence, finAppInfo.appType.orEmpty(),
            R.string.fin_applet_error_code_get_applets_info_failed) { passed ->
            // A refused applet is not unpacked: the screen opens and its own check shows the refusal.
            if (passed) preload(context, store, finAppInfo, callback) else openApplet(context, finAppInfo, callback)
        }
    }

    /**
     * Embeds the request's applet as a view in container: a component host is made for it and started
     * (or the embedded one is started anew); the holder is the caller's handle on its view. Null when the
     * SDK is not initialized or no store serves the request.
     */
    fun startAppletInView(activity: FragmentActivity, container: ViewGroup, request: IFinAppletRequest,
                          callback: ComponentCallback): ComponentHolder? {
        if (!FinAppClient.isSdkInitialized) return null
        val finAppInfo = request.toFinAppInfo()
        finAppInfo.finStoreConfig = storeConfigOf(request) ?: return null
        val config = FinAppClient.finAppConfig
        // Set before the host is made or restarted, as both paths below read it.
        FinAppEnv.setup(config, finAppInfo.isSingleTask)
        val configJson = gson.toJson(config)
        val infoJson = gson.toJson(finAppInfo)
        val embedded = ComponentHostManager.getHost(finAppInfo.appId)
        // An embedded host with this app id is started again where it already is, and container is
        // not used.
        if (embedded != null) {
            embedded.onNewStart(activity, finAppInfo, finAppInfo.isSingleTask, false, null, null, configJson, infoJson, callback)
        } else {
            val host = ComponentHostManager.createHost(activity, finAppInfo, finAppInfo.isSingleTask, false, null, null,
                configJson, infoJson, callback)
            // The view is attached before start().
            container.addView(host.hostView())
            host.start()
        }
        // Looked up again after either branch, so the holder wraps the view of the host now
        // registered for this app id.
        return ComponentHolder(ComponentHostManager.getHost(finAppInfo.appId)!!.hostView())
    }

    private fun storeConfigOf(request: IFinAppletRequest): FinStoreConfig? {
        // Other request types give null, which matches only a store config whose apiServer is
        // null.
        val apiServer = when (request) {
            is RemoteFinAppletRequest -> request.apiServer
            is LocalInterfaceFinAppletRequest -> request.apiServer
            else -> null
        }
        // The first config wins when several share a server.
        return FinAppClient.finAppConfig.finStoreConfigs.firstOrNull { it.apiServer == apiServer }
    }

    private fun preload(context: Context, store: FinStore, finAppInfo: FinAppInfo, callback: FinCallback<String>) {
        val appletZip = finAppInfo.offlineAppletZipPath!!
        store.preloadFramework(context, finAppInfo.finStoreConfig.apiServer, finAppInfo.offlineFrameworkZipPath!!, object : FinCallback<FrameworkInfo> {
            override fun onSuccess(result: FrameworkInfo?) {
                // The applet is preloaded only after the framework, since it needs the
                // FrameworkInfo returned for it.
                store.preloadApplet(context, finAppInfo.appId, result!!, appletZip, object : FinCallback<String> {
                    override fun onSuccess(result: String?) = openApplet(context, finAppInfo, callback)

                    // A failure at either step stops the start, and the screen is not opened.
                    override fun onError(code: Int, error: String?) = callback.onError(code, error)

                    override fun onProgress(status: Int, info: String?) = callback.onProgress(status, info)
                })
            }

            override fun onError(code: Int, error: String?) = callback.onError(code, error)

            override fun onProgress(status: Int, info: String?) = callback.onProgress(status, info)
        })
    }

    private fun openApplet(context: Context, finAppInfo: FinAppInfo, callback: FinCallback<String>) {
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO, gson.toJson(finAppInfo))
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_CONFIG, gson.toJson(FinAppClient.finAppConfig))
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        // Reported as soon as the intent is sent, not when the screen appears.
        callback.onSuccess(finAppInfo.appId)
    }
}
