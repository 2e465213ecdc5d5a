/*
 * Reads the active network into a Status and turns a Status into the JSON object handed to applet
 * scripts, where weakNet is always false.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import org.json.JSONObject

/** The network as the applet's script sees it. */
object NetworkStatusUtils {
    class Status(val networkType: String, val isConnected: Boolean)

    @Suppress("DEPRECATION")
    @JvmStatic
    fun getCurrentStatus(context: Context): Status {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        /**
         * A missing or disconnected network reports "none" before its type is checked; any
         * connected type other than Wi-Fi counts as "mobile".
         */
        val type = when {
            info == null || !info.isConnected -> "none"
            info.type == ConnectivityManager.TYPE_WIFI -> "wifi"
            else -> "mobile"
        }
        return Status(type, info?.isConnected == true)
    }

    /** `{networkType, isConnected, weakNet}` as a JS object. */
    @JvmStatic
    fun getWeakNetworkInfo(status: Status): JSONObject = JSONObject()
        .put("networkType", status.networkType)
        .put("isConnected", status.isConnected)
        .put("weakNet", false)
}
