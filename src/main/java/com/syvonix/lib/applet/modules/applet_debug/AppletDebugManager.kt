package com.syvonix.lib.applet.modules.applet_debug

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo

/** Whether debugging is turned on for one applet, as the more menu stored it. */
class AppletDebugManager(context: Context, private val appId: String) {
    /**
     * One preferences file for all applets, keyed by appId.
     */
    private val prefs = context.getSharedPreferences("fin_applet_debug", Context.MODE_PRIVATE)

    /**
     * False for an applet never set. apply() writes to disk in the background, but the new value
     * reads back at once.
     */
    var isEnable: Boolean
        get() = prefs.getBoolean(appId, false)
        set(value) = prefs.edit().putBoolean(appId, value).apply()
}

/** Debugging is on for the whole SDK (debug mode) or for this applet. */
fun isAppletDebugEnabled(context: Context, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo): Boolean =
    finAppConfig.isDebugMode || AppletDebugManager(context, finAppInfo.appId).isEnable
