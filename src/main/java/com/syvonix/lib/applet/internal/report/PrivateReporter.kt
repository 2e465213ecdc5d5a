package com.syvonix.lib.applet.internal.report

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinStoreImpl

/**
 * Reports a store's use of the SDK; started with the store.
 */
class PrivateReporter(val application: Application, val finAppConfig: FinAppConfig, val store: FinStoreImpl) {
    var isStarted = false
        private set

    /**
     * Sets the flag and logs. Each call logs again, and nothing clears the flag.
     */
    fun start() {
        isStarted = true
        FLog.d("PrivateReporter", "reporting for ${store.finStoreConfig.apiServer}")
    }
}
