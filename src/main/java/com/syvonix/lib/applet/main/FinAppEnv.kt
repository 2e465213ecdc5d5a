package com.syvonix.lib.applet.main

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppConfig
import java.lang.ref.WeakReference

/**
 * The applet environment of this process: its context and the applet screen in front.
 */
object FinAppEnv {
    var finContext: FinContext? = null
        private set

    /**
     * Held weakly, so this process-wide object does not keep a finished screen alive.
     */
    private var appletActivity: WeakReference<Activity>? = null

    var isSingleTask = false
        private set

    fun setup(finAppConfig: FinAppConfig, singleTask: Boolean) {
        // Each setup replaces the context, and with it every performance entry traced so far.
        finContext = FinContext(finAppConfig)
        isSingleTask = singleTask
    }

    fun getAppletActivity(): Activity? = appletActivity?.get()

    fun setAppletActivity(activity: Activity?) {
        appletActivity = activity?.let { WeakReference(it) }
    }
}
