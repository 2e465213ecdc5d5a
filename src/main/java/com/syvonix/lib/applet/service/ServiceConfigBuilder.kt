package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/** What a game frame is told of its applet: its config, the app info, debugging, and its one frame. */
class ServiceConfig(val appConfig: AppConfig, val enableDebug: Boolean, val appInfo: JSONObject, val pageCountLimit: Int = 1)

/**
 * pageCountLimit stays at its default of 1. Debugging follows finAppConfig.isDebugMode.
 */
object ServiceConfigBuilder {
    @JvmStatic
    fun build(host: Host): ServiceConfig =
        ServiceConfig(host.appConfig, host.finAppConfig.isDebugMode, WebViewScriptInjector.buildAppInfo(host))
}
