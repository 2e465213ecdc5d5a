package com.syvonix.lib.applet.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest

/**
 * Starts applets for the host app.
 */
class AppletApiManager internal constructor() {

    /**
     * Opens the applet screen for the request; callback gets the app id once the screen is started.
     */
    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>) {
        if (!FinAppClient.isSdkInitialized) {
            callback.onError(10000, "SDK is not initialized")
            return
        }
        val apiServer = when (request) {
            is RemoteFinAppletRequest -> request.apiServer
            is LocalInterfaceFinAppletRequest -> request.apiServer
            else -> null
        }
        val storeConfig = FinAppClient.finAppConfig.finStoreConfigs.firstOrNull { it.apiServer == apiServer }
        if (storeConfig == null) {
            callback.onError(10002, "no store for $apiServer")
            return
        }
        val finAppInfo = request.toFinAppInfo()
        finAppInfo.finStoreConfig = storeConfig
        openApplet(context, finAppInfo, callback)
    }

    private fun openApplet(context: Context, finAppInfo: FinAppInfo, callback: FinCallback<String>) {
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO, gSon.toJson(finAppInfo))
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_CONFIG, gSon.toJson(FinAppClient.finAppConfig))
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        callback.onSuccess(finAppInfo.appId)
    }
}
