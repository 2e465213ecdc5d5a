package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.store.FinStoreImpl
import com.syvonix.lib.applet.service.j2v8.downloader.J2V8Downloader
import com.syvonix.lib.applet.utils.AppPathUtils
import com.syvonix.lib.applet.utils.DigestUtil
import java.io.File

/**
 * The SDK's entry point: initialised once with its configuration, then hands out the applet API.
 */
object FinAppClient {
    lateinit var application: Application
        private set
    lateinit var finAppConfig: FinAppConfig
        private set

    /**
     * True only after an init that took a config. Reading finAppConfig before that throws, because
     * it is lateinit.
     */
    val isSdkInitialized: Boolean
        get() = this::finAppConfig.isInitialized

    val appletApiManager = AppletApiManager()

    /** Passes the stores' load failures to the applet screens. */
    val finAppManager = FinAppManager()

    private var finStores = emptyMap<String, FinStoreImpl>()

    /** The store of storeConfig's api server. */
    fun getFinStore(storeConfig: FinStoreConfig): FinStoreImpl? = finStores[storeConfig.apiServer]

    /** The config needs at least one store; onSuccess is called once it is taken. */
    fun init(application: Application, finAppConfig: FinAppConfig, callback: FinCallback<Any?>) {
        // Checked before anything is stored, so a refused init leaves isSdkInitialized false and
        // the config unset.
        if (finAppConfig.finStoreConfigs.isEmpty()) {
            callback.onError(10001, "finStoreConfigs is empty")
            return
        }
        this.application = application
        this.finAppConfig = finAppConfig
        // Fills in the name on the caller's own config objects. A blank name gets one derived from
        // the api server.
        finAppConfig.finStoreConfigs.filter { it.storeName.isBlank() }.forEach {
            it.storeName = DigestUtil.digest(it.apiServer)
        }
        // Keyed by api server, so of two configs with the same server only the last keeps a store.
        finStores = finAppConfig.finStoreConfigs.associate { it.apiServer to FinStoreImpl(application, finAppConfig, it) }
        // J2V8's native libraries are fetched once, while they are not installed.
        if (File(AppPathUtils.getJ2V8LibPath(application)).list().isNullOrEmpty()) J2V8Downloader(application).download()
        callback.onSuccess(null)
    }
}
