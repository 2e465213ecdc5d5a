/*
 * Gathers device helpers: a random id for this installation stored in shared preferences, a holder
 * that pairs an application with a store config, and connectivity checks that read the system's
 * active network info.
 */
package com.syvonix.lib.applet.modules.common

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.syvonix.lib.applet.client.FinStoreConfig
import java.util.UUID

/** An id of this installation, made once and kept. */
class DeviceIdHelper(private val context: Context) {
    fun getDeviceId(): String {
        val prefs = context.getSharedPreferences("fin_applet_device", Context.MODE_PRIVATE)
        // The first call makes a random UUID and saves it asynchronously with apply; later calls
        // return the saved value until the app's data is cleared.
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }
}

/** The licence settings of one store. */
class LicenseConfigManager(val application: Application, val finStoreConfig: FinStoreConfig)

@Suppress("DEPRECATION")
object NetworkUtil {
    private fun activeNetwork(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    @JvmStatic
    fun isWifi(context: Context): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } ?: false

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = activeNetwork(context)?.isConnected ?: false
}
