package com.syvonix.lib.applet.main.callback

import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.model.Error

/** Told how an applet's load ended. */
interface FinAppletEventCallback {
    /**
     * LoadDelegate calls both of these on the main thread.
     */
    fun onAppletLoaded(appConfig: AppConfig)

    fun onAppletLoadFail(error: Error)
}
