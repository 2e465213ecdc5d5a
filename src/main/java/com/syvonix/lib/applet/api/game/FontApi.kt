/*
 * Registers two synchronous game APIs in a map that GameApi reads through getHandlers: one loads a
 * font file from the applet's sources and the other measures text line height. Font loading
 * resolves a path to a file, checks that the file exists and returns the key the font loader gives
 * for it.
 */
package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.handler.ApiHandler
import com.syvonix.lib.applet.interfaces.handler.ApiHandlerAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.miniapp.source.MiniAppSourceChecker
import com.syvonix.lib.applet.utils.AppFileUtils
import org.json.JSONObject

class FontApi(private val host: Host) : GameApi(host.activity as FinAppHomeActivity) {

    /**
     * The map is built once per FontApi instance, so each handler object is shared by every call.
     */
    private val handlers: Map<String, ApiHandler> = mapOf(
            "loadFontSync" to newLoadFontHandler(),
            "getTextLineHeight" to newTextLineHeightHandler()
    )

    override fun getHandlers(): Map<String, ApiHandler> {
        return handlers
    }

    private fun newTextLineHeightHandler(): TextLineHeightHandler {
        return TextLineHeightHandler()
    }

    private fun newLoadFontHandler() = object : ApiHandlerAdapter {
        override fun handleSync(event: String, param: JSONObject): String {
            // A missing or empty path fails at once with "path not found".
            val path = param.optString("path").takeIf { it.isNotEmpty() } ?: return apiFailString(event, "path not found")
            val fontFile = run {
                // The pending source file from appConfig is the default; when
                // MiniAppSourceChecker.check passes for this appId, the file from
                // AppFileUtils.getSourceFile replaces it.
                var file = host.appConfig.getMiniAppSourcePendingFile(activity, path)
                if (MiniAppSourceChecker.check(host.appId)) {
                    file = AppFileUtils.getSourceFile(host, path)
                }
                file
            }
            return if (fontFile.exists()) {
                // The key the loader returns for this file goes back to the caller as "data"; a file that is no font fails.
                val key = fontLoader.loadFont(fontFile) ?: return apiFailString(event, "Font file is not a font")
                apiOk(event).put("data", key).toString()
            } else {
                apiFailString(event, "Font file not exists")
            }
        }
    }
}
