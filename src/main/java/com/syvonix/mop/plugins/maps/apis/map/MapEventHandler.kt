/*
 * Routes map events from the applet host to the plugin's map manager, and answers each through the
 * FinEventHandler it is given. The string-payload events reach invoke. Each handler parses the
 * JSON params, either with Gson into MapParams or MapMarkersCustomCallout, or with org.json for
 * removal. It then calls mapManager and replies once, with either an error string or a result
 * object built from the mapId, the fragment and layout params. Object-payload events reach
 * customInvoke, which removes maps by id or reports which map type a page uses.
 */
package com.syvonix.mop.plugins.maps.apis.map

import android.util.Log
import android.widget.FrameLayout
import android.widget.Toast
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.map.model.MapMarkersCustomCallout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.syvonix.mop.plugins.maps.map.MapFragmentManager
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.google.gson.Gson
import org.json.JSONObject

/**
 * mapPlugin supplies the mapManager that creates, updates and removes map fragments keyed by
 * mapId.
 */
internal class MapEventHandler(host: Host, private val mapPlugin: MapPlugin) : ExtFinEventHandler(host) {

    /**
     * The host activity is captured once and used for string resources, dp-to-pixel conversion,
     * toasts and fragment creation.
     */
    private val activity = host.activity
    private val gson by lazy { Gson() }

    /**
     * Replies null on success or when there are no callouts, and an error string on a parse
     * failure or an unknown mapId.
     */
    private fun handleUpdateMapMarkers(
        event: String,
        params: String,
        callbackId: String?,
        handler: FinEventHandler
    ) {
        val customCallout: MapMarkersCustomCallout = try {
            gson.fromJson(params, MapMarkersCustomCallout::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            val errorMsg = "marker customCallout json parse error:$t"
            Log.e("MapSDK", errorMsg)
            // On a parse failure the error goes back to the caller, and the method stops before
            // touching the map manager.
            handler.invoke(event, callbackId, errorMsg)
            return
        }

        val customCallouts = customCallout.customCallout
        // A missing customCallout list counts as nothing to update, and is reported as success.
        if (customCallouts == null) {
            handler.invoke(event, callbackId, null)
            return
        }

        // A false result from updateCustomCallouts means no map matches the mapId.
        if (mapPlugin.mapManager.updateCustomCallouts(customCallout.mapId, customCallouts)) {
            handler.invoke(event, callbackId, null)
        } else {
            handler.invoke(event, callbackId, "error mapId")
        }
    }

    /**
     * Any values removeFragment returns are dropped, and no reply is sent for this event.
     */
    private fun handleCustomRemoveMap(mapIds: List<String>) {
        mapIds.forEach {
            mapPlugin.mapManager.removeFragment(it)
        }
    }

    /**
     * Returns null after reporting the failure itself (log, long toast, reply), so callers only
     * need to return.
     */
    private fun parseMapParams(
        event: String,
        params: String,
        callbackId: String?,
        handler: FinEventHandler
    ): MapParams? {
        return try {
            val mapParams: MapParams = gson.fromJson(params, MapParams::class.java)
            mapParams
        } catch (t: Throwable) {
            t.printStackTrace()
            // The toast and log get the localized resource text plus the throwable, while the
            // reply gets the shorter fixed "json parse error" text.
            val errorMsg = activity.getString(R.string.fin_mop_plugins_msg_map_attribute_error) + t
            Log.e("MapSDK", errorMsg)
            mapPlugin.mapManager.showToast(activity, errorMsg, Toast.LENGTH_LONG)
            handler.invoke(event, callbackId, "json parse error:$t")
            return null
        }
    }

    override fun customInvoke(event: String, any: Any?, eventHandler: FinEventHandler?) {
        when (event) {
            "customRemoveMap" -> {
                handleCustomRemoveMap(any as List<String>)
            }
            "customGetUsingMap" -> {
                // A payload that is not a String becomes a null page.
                handleCustomGetUsingMap(event, any as? String, eventHandler)
            }
        }
    }

    private fun handleCustomGetUsingMap(event: String, page: String?, eventHandler: FinEventHandler?) {
        val usingMap = MarkerUtils.resolveMapType(activity, page)
        // Only the first element of the pair from resolveMapType is sent back, through
        // customInvoke rather than invoke.
        eventHandler?.customInvoke(event, usingMap.first)
    }

    override fun invoke(event: String, params: String?, callbackId: String?, eventHandler: FinEventHandler?) {
        // Both params and eventHandler must be non-null, or !! throws NullPointerException;
        // unknown event names get no reply.
        params!!
        eventHandler!!
        when (event) {
            "insertNativeMap" -> {
                handleInsertMap(event, params, callbackId, eventHandler)
            }
            "removeNativeMap" -> {
                handleRemoveMap(event, params, callbackId, eventHandler)
            }
            "updateNativeMapMarkers" -> {
                handleUpdateMapMarkers(event, params, callbackId, eventHandler)
            }
            "updateNativeMap" -> {
                handleUpdateMap(event, params, callbackId, eventHandler)
            }
        }
    }

    private fun handleInsertMap(
        event: String,
        params: String,
        callbackId: String?,
        handler: FinEventHandler
    ) {
        val mapParams = parseMapParams(event, params, callbackId, handler) ?: return

        // Coordinates are checked before any fragment is created, so a missing one never leaves a
        // fragment behind.
        if (mapParams.latitude == null) {
            handler.invoke(event, callbackId, "latitude is null")
            return
        }

        if (mapParams.longitude == null) {
            handler.invoke(event, callbackId, "longitude is null")
            return
        }

        // A non-null msg from createFragment signals failure, and that message is sent as the
        // reply.
        val (mapFragment, msg) = mapPlugin.mapManager.createFragment(activity, mapParams, handler)
        if (msg != null) {
            handler.invoke(event, callbackId, msg)
            return
        }

        // Clamp the zoom scale to the supported range
        mapParams.scale?.let {
            // For example, 25 becomes 20, 1 becomes 3 and 8.5 stays 8.5.
            mapParams.scale = it.toFloat().coerceAtLeast(3f).coerceAtMost(20f)
        }

        val style = mapParams.style

        // A missing style or missing field gives a size or margin of 0; dip converts dp values to
        // pixels.
        val layoutParams = FrameLayout.LayoutParams(
            activity.dip(style?.width ?: 0f),
            activity.dip(style?.height ?: 0f)
        )
        layoutParams.leftMargin = activity.dip(style?.left ?: 0f)
        layoutParams.topMargin = activity.dip(style?.top ?: 0f)

        // The success reply is Triple(mapId, fragment, Pair(layoutParams, hide)).
        handler.invoke(
            event,
            callbackId,
            Triple(
                mapParams.mapId,
                mapFragment,
                layoutParams to mapParams.hide
            )
        )
    }

    private fun handleRemoveMap(
        event: String,
        params: String,
        callbackId: String?,
        handler: FinEventHandler
    ) {
        // Malformed params make JSONObject throw JSONException, which is not caught here.
        val json = JSONObject(params)
        val mapId = json.optString("mapId")
        // A null result means no fragment was registered under mapId.
        val fragment = mapPlugin.mapManager.removeFragment(mapId)
        if (fragment != null) {
            handler.invoke(event, callbackId, Pair(mapId, fragment))
        } else {
            handler.invoke(event, callbackId, "error mapId")
        }
    }

    private fun handleUpdateMap(
        event: String,
        params: String,
        callbackId: String?,
        handler: FinEventHandler
    ) {
        val mapParams = parseMapParams(event, params, callbackId, handler) ?: return
        // The hide change is sent before the manager update, so it goes out even when the mapId
        // turns out to be unknown.
        mapParams.hide?.let {
            handler.customInvoke("customSetHide", Pair(mapParams.mapId, it))
        }

        if (mapPlugin.mapManager.updateMapParams(mapParams)) {
            val style = mapParams.style
            // Layout params are rebuilt only when a style is given; otherwise the reply carries
            // null in their place.
            val layoutParams = if (style != null) {
                FrameLayout.LayoutParams(
                    activity.dip(style.width),
                    activity.dip(style.height)
                ).apply {
                    leftMargin = activity.dip(style.left)
                    topMargin = activity.dip(style.top)
                }
            } else {
                null
            }
            handler.invoke(event, callbackId, Pair(mapParams.mapId, layoutParams))
        } else {
            handler.invoke(event, callbackId, "error mapId")
        }
    }

}
