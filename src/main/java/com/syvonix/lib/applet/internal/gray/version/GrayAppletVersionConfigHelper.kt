package com.syvonix.lib.applet.internal.gray.version

import com.syvonix.lib.applet.client.FinAppClient

/** One condition of a gray release, such as the user ("xUserId"). */
class ConfigItem(var key: String, var value: Any?)

/**
 * What the store's gray release of an applet is decided on.
 */
object GrayAppletVersionConfigHelper {
    @JvmStatic
    fun getConfigs(appId: String): List<ConfigItem> =
        listOf(ConfigItem("xUserId", if (FinAppClient.isSdkInitialized) FinAppClient.finAppConfig.userId.orEmpty() else ""))
}
