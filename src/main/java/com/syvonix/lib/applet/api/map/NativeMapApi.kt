package com.syvonix.lib.applet.api.map

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import org.json.JSONObject

/**
 * The page's native map component. The page's map calls go to the app's map plug-in (through
 * [ExtFinEventHelper]); the map views it makes are shown over the page, each at the place the page
 * gives, and go with the page.
 */
class NativeMapApi(private val host: Host) : BaseApi(host.activity), FinEventHandler, Host.OnAppConfigReadyListener {
    /**
     * Calls waiting for the plug-in's answer, by callback id. Each is removed when the plug-in
     * answers.
     */
    private val callbacks = HashMap<String, ICallback>()
    private var nextCallbackId = 0

    /** The maps shown, by map id: the map's fragment and the view that places it. */
    private val maps = LinkedHashMap<String, Pair<Fragment, FrameLayout>>()

    /** Above the page, below what the host adds later (the more menu). */
    private val layer by lazy {
        // Inserted at index 1, or at index 0 when the host view is empty. This puts it over the
        // page view and under views added later.
        FrameLayout(activity).also { (host.hostView() as ViewGroup).run { addView(it, minOf(1, childCount)) } }
    }

    override fun apis() = arrayOf("insertNativeMap", "updateNativeMap", "updateNativeMapMarkers", "removeNativeMap", "getUsingMap")

    override fun onCreate() = host.addOnAppConfigReadyListener(this)

    override fun onDestroy() = removeAll()

    /** The applet loads again: the maps of the page it replaces go. */
    override fun onAppConfigReady(appConfig: AppConfig) = removeAll()

    /**
     * Runs on the UI thread, where the map views and fragments are changed.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) = activity.runOnUiThread {
        if (event == "getUsingMap") {
            val asked = ExtFinEventHelper.customInvoke(host, "customGetUsingMap", param.optString("page"), object : FinEventHandler {
                override fun invoke(event: String, callbackId: String?, result: Any?) {}

                override fun customInvoke(event: String, data: Any?): Any? = callback.onSuccess(JSONObject().put("usingMap", data))
            })
            // false means no plug-in took the event.
            if (!asked) callback.onFail(apiFail(event, "no map plug-in"))
            return@runOnUiThread
        }
        val callbackId = "${nextCallbackId++}"
        callbacks[callbackId] = callback
        if (!ExtFinEventHelper.invoke(host, event, param.toString(), callbackId, this)) {
            // Drops the pending call, so a late answer for this id is ignored.
            callbacks.remove(callbackId)
            callback.onFail(apiFail(event, "no map plug-in"))
        }
    }

    /** The plug-in's answer: null, a failure message, the new map, the removed map or the new place of a map. */
    override fun invoke(event: String, callbackId: String?, result: Any?) {
        // An unknown or already answered id is ignored.
        val callback = callbacks.remove(callbackId) ?: return
        when (result) {
            is String -> return callback.onFail(apiFail(event, result))
            is Triple<*, *, *> -> show(result.first as String, result.second as Fragment, result.third as Pair<*, *>)
            is Pair<*, *> -> when (val second = result.second) {
                is Fragment -> remove(result.first as String)
                is ViewGroup.LayoutParams -> maps[result.first]?.second?.layoutParams = second
            }
        }
        // Every result except a String succeeds, with no data.
        callback.onSuccess(null)
    }

    override fun customInvoke(event: String, data: Any?): Any? {
        if (event == "customSetHide") {
            val (mapId, hide) = data as Pair<*, *>
            // Only a value of exactly true hides the map. Anything else shows it.
            maps[mapId]?.second?.visibility = if (hide == true) View.GONE else View.VISIBLE
        }
        // customGetSurface: the maps draw in their own views, not on a surface of the SDK.
        return null
    }

    private fun show(mapId: String, fragment: Fragment, place: Pair<*, *>) {
        // The fragment transaction needs a unique view id to place the map in.
        val holder = FrameLayout(activity).apply { id = View.generateViewId() }
        layer.addView(holder, place.first as ViewGroup.LayoutParams)
        // Hidden before the fragment is added, so a map asked for hidden never shows.
        if (place.second == true) holder.visibility = View.GONE
        // commitNow makes the map's view exist at once. AllowingStateLoss lets this run after the
        // activity has saved its state.
        host.activity.supportFragmentManager.beginTransaction().add(holder.id, fragment).commitNowAllowingStateLoss()
        maps[mapId] = fragment to holder
    }

    private fun remove(mapId: String) {
        val (fragment, holder) = maps.remove(mapId) ?: return
        host.activity.supportFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
        layer.removeView(holder)
    }

    private fun removeAll() {
        // Also keeps the lazy layer from being created only to be emptied.
        if (maps.isEmpty()) return
        // The plug-in is told the ids before the views go. Its answer is not awaited.
        ExtFinEventHelper.customInvoke(host, "customRemoveMap", maps.keys.toList(), this)
        // Iterates a copy, because remove() changes maps.
        maps.keys.toList().forEach { remove(it) }
    }
}
