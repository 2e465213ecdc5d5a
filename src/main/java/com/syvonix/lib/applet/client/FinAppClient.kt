package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * The SDK's entry point: initialised once with its configuration, then hands out the applet API.
 */
object FinAppClient {
    lateinit var application: Application
        private set
    lateinit var finAppConfig: FinAppConfig
        private set

    val isSdkInitialized: Boolean
        get() = this::finAppConfig.isInitialized

    val appletApiManager = AppletApiManager()

    /** The config needs at least one store; onSuccess is called once it is taken. */
    fun init(application: Application, finAppConfig: FinAppConfig, callback: FinCallback<Any?>) {
        if (finAppConfig.finStoreConfigs.isEmpty()) {
            callback.onError(10001, "finStoreConfigs is empty")
            return
        }
        this.application = application
        this.finAppConfig = finAppConfig
        callback.onSuccess(null)
    }
}
