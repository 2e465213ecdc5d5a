package com.syvonix.applet_wrapper.tool

import android.app.Application
import com.syvonix.applet_wrapper.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.mop.plugins.maps.apis.map.MapPlugin
import com.syvonix.mop.plugins.maps.apis.location.LocationPlugin
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer

/**
 * Initialises the applet SDK with the store and keys from the app's settings (res/values/settings.xml),
 * and the maps and location plug-ins' JS APIs.
 */
object FinAppInitTools {

    /**
     * onSuccess gets no result, and onFail gets neither the SDK's error code nor its message.
     * Progress reports are dropped.
     */
    fun initFinSDK(application: Application, onSuccess: () -> Unit, onFail: () -> Unit) {
        val storeConfig = FinStoreConfig().apply {
            apiServer = application.getString(R.string.fin_api_server)
            sdkKey = application.getString(R.string.fin_sdk_key)
            sdkSecret = application.getString(R.string.fin_sdk_secret)
        }
        val config = FinAppConfig().apply {
            // There is one store. AppletApiManager gives a request a store only when the request's
            // apiServer equals this fin_api_server.
            finStoreConfigs = listOf(storeConfig)
            finkey = application.getString(R.string.fin_licence_key)
            // These are class names, not instances. ApisManager loads each one by reflection
            // through a constructor that takes a Host, so each class must have one.
            apiClasses = listOf(MapPlugin::class.java.name, LocationPlugin::class.java.name)
        }
        // The SDK starts once the user has agreed to the privacy policy, which the map and location SDKs need as well.
        MapSDKInitializer.setAMapPrivacy(application, true, true, true)
        MapSDKInitializer.setAMapLocationPrivacy(application, true, true, true)
        FinAppClient.init(application, config, object : FinCallback<Any?> {
            override fun onSuccess(result: Any?) = onSuccess()

            override fun onError(code: Int, error: String?) = onFail()

            override fun onProgress(status: Int, info: String?) {}
        })
    }
}
