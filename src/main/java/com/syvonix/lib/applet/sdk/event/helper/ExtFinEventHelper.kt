package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.core.sdk.SdkCoreHolder
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Joins the plug-ins' event handlers to the applet screens: the screens' calls go to the handlers of
 * their host, and the plug-ins' events go to the applet's page or service once their sign holds.
 */
object ExtFinEventHelper {
    private const val TAG = "ExtFinEventHelper"
    /**
     * Copy-on-write lets handlers register or unregister while an event is being dispatched,
     * without a ConcurrentModificationException.
     */
    private val handlers = CopyOnWriteArrayList<ExtFinEventHandler>()

    fun registerEventHandler(handler: ExtFinEventHandler) {
        handlers.add(handler)
    }

    fun unregisterEventHandler(handler: ExtFinEventHandler) {
        handlers.remove(handler)
    }

    /** Hands the page's event to host's handlers; false when host has none. */
    fun invoke(host: Host, event: String, params: String?, callbackId: String?, eventHandler: FinEventHandler): Boolean {
        // Hosts are matched by identity, so a handler never sees another screen's events.
        val own = handlers.filter { it.host === host }
        own.forEach { it.invoke(event, params, callbackId, eventHandler) }
        // Every matching handler runs; the result only says whether there was any.
        return own.isNotEmpty()
    }

    /** Hands the SDK's request to host's handlers; false when host has none. */
    fun customInvoke(host: Host, event: String, data: Any?, eventHandler: FinEventHandler?): Boolean {
        val own = handlers.filter { it.host === host }
        own.forEach { it.customInvoke(event, data, eventHandler) }
        return own.isNotEmpty()
    }

    fun notifyServiceSubscribeHandler(host: Host, event: String, params: String, viewId: Int, sign: String) {
        if (signed(event, params, intArrayOf(viewId), sign)) host.sendToServiceJSBridge(event, params, viewId)
    }

    fun notifyPageSubscribeHandler(host: Host, event: String, params: String, viewIds: IntArray?, sign: String, extra: JSONObject?) {
        if (!signed(event, params, viewIds, sign)) return
        // Null viewIds reach the script as null.
        val ids = viewIds?.let { JSONArray(it.toList()) }
        // JSONObject.quote escapes the event name. A null extra appears as null.
        host.evaluateScript(host.appId, "FinChatJSBridge.subscribeHandler(${JSONObject.quote(event)}, $params, $ids, $extra)", 0, null)
    }

    /** The sign is the SDK core's SM3 of the event, the keys of params and the ids (cut to 16 bits), joined by commas. */
    private fun signed(event: String, params: String, ids: IntArray?, sign: String): Boolean {
        val source = StringBuilder(event)
        // Params must be a JSON object, or JSONException is thrown out of the notify call.
        JSONObject(params).keys().forEach { source.append(",").append(it) }
        // Example: event "e", params {"a":1} and id 70000 (cut to 4464) give "e,a,4464".
        ids?.forEach { source.append(",").append(it.toShort()) }
        val valid = SdkCoreHolder.getSdkCoreManager().messageDigestBySM(source.toString()) == sign
        if (!valid) FLog.e(TAG, "$event is dropped: its sign does not hold")
        return valid
    }
}
