/*
 * Turns native map interactions into signed JSON events for the applet layer. Each public notify
 * method returns after a log when the host is null, builds an event-specific detail object, and
 * hands it to one of two private senders. notifyPageSubscribe wraps the detail with mapId and
 * eventName under one fixed handler. The cluster methods build their own payload and go through
 * notifyServiceSubscribe, under handler names specific to each event. Both senders sign the same
 * string they send, and the object keeps no state between calls.
 */
package com.syvonix.mop.plugins.maps.map.event

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.maps.digest.DigestUtil
import com.syvonix.mop.plugins.maps.map.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

object MapEventReporter {
    private const val TAG = "PageSubscribeMapEventNotifier"

    /**
     * Builds the page event string in order: mapId, eventName, then detail when given. After that,
     * every key of extra is copied to the top level, so an extra key named mapId, eventName or
     * detail would replace the earlier value. Example: a regionchange end with extra
     * {"type":"end"} gives {"mapId":"m1","eventName":"regionchange","detail":{...},"type":"end"}.
     */
    private fun buildEventJson(
        mapId: String,
        eventName: String,
        detail: JSONObject?,
        extra: JSONObject?
    ): String {
        return JSONObject().also {
            it.put("mapId", mapId)
            it.put("eventName", eventName)
            if (detail != null) {
                it.put("detail", detail)
            }
            // 把extra中的json数据全put到JSON对象中
            if (extra != null) {
                extra.keys().forEach { key ->
                    it.put(key, extra.get(key))
                }
            }
        }.toString()
    }

    /**
     * Reports a plain map tap as a tap event whose detail holds the tapped longitude and latitude.
     */
    fun notifyOnTap(
        host: Host?,
        mapId: String,
        longitude: Double,
        latitude: Double
    ) {
        if (host == null) {
            FLog.e(TAG, "notifyOnTap host is null!")
            return
        }
        notifyPageSubscribe(host, mapId, "tap", JSONObject().also {
            it.put("longitude", longitude)
            it.put("latitude", latitude)
        }, null)
    }

    fun notifyOnMarkerTap(
        host: Host?,
        mapId: String,
        markerId: Long?
    ) {
        if (host == null) {
            FLog.e(TAG, "notifyOnMarkerTap host is null!")
            return
        }
        notifyPageSubscribe(host, mapId, "markertap", JSONObject().also {
            // JSONObject.NULL keeps the markerId key with a JSON null when no id is known. A put
            // with a Kotlin null would drop the key instead.
            it.put("markerId", markerId ?: JSONObject.NULL)
        }, null)
    }

    /**
     * Sends to a named service handler. The handler, the args and the constant 0 given to the
     * helper are the same values passed to DigestUtil.signEvent, so the signature covers exactly
     * what is sent.
     */
    private fun notifyServiceSubscribe(
        host: Host?,
        subscribeHandler: String,
        args: String
    ) {
        if (host == null) {
            FLog.e(TAG, "notifyServiceSubscribeHandler host is null!")
            return
        }
        ExtFinEventHelper.notifyServiceSubscribeHandler(
            host,
            subscribeHandler,
            args,
            0,
            DigestUtil.signEvent(subscribeHandler, args, 0)
        )
    }

    private fun notifyPageSubscribe(
        host: Host?,
        mapId: String,
        eventName: String,
        detail: JSONObject?,
        extra: JSONObject?
    ) {
        // This check repeats the one in the public callers, so this sender also refuses a null
        // host when reached on its own.
        if (host == null) {
            FLog.e(TAG, "notifyPageSubscribeHandler host is null!")
            return
        }
        // Every page event goes out under this one handler name. Only the eventName field in data
        // and the mapId object passed last distinguish one event and one map from another.
        val subscribeHandler = "custom_event_onMapTask"
        val data = buildEventJson(mapId, eventName, detail, extra)
        ExtFinEventHelper.notifyPageSubscribeHandler(
            host,
            subscribeHandler,
            data,
            null,
            DigestUtil.signEventWithIds(subscribeHandler, data, null),
            JSONObject().also {
                it.put("mapId", mapId)
            }
        )
    }

    fun notifyOnCalloutTap(
        host: Host?,
        mapId: String,
        markerId: Long?
    ) {
        if (host == null) {
            FLog.e(TAG, "notifyOnCalloutTap host is null!")
            return
        }
        notifyPageSubscribe(host, mapId, "callouttap", JSONObject().also {
            it.put("markerId", markerId ?: JSONObject.NULL)
        }, null)
    }

    fun notifyOnUpdated(
        host: Host?,
        mapId: String
    ) {
        if (host == null) {
            FLog.e(TAG, "notifyOnUpdated host is null!")
            return
        }
        // An updated event has no detail or extra, so its data holds only mapId and eventName.
        notifyPageSubscribe(host, mapId, "updated", null, null)
    }

    fun notifyOnRegionChange(
        host: Host?,
        mapId: String,
        begin: Boolean,
        causedBy: String? = null,
        rotate: Float? = null,
        skew: Float? = null,
        scale: Float? = null,
        centerLongitude: Double? = null,
        centerLatitude: Double? = null,
        southwestLongitude: Double? = null,
        southwestLatitude: Double? = null,
        northeastLongitude: Double? = null,
        northeastLatitude: Double? = null
    ) {
        if (host == null) {
            FLog.e(TAG, "notifyOnRegionChange host is null!")
            return
        }
        val type = if (begin) {
            "begin"
        } else {
            "end"
        }
        // A begin event carries only causedBy. An end event carries camera rotate, skew and scale,
        // plus the centre and the southwest and northeast corners. org.json's put removes a key
        // when the value is null, so missing arguments are left out, and centerLocation or the
        // corner objects can end up empty.
        notifyPageSubscribe(host, mapId, "regionchange", JSONObject().also {
            it.put("type", type)
            if (begin) {
                it.put("causedBy", causedBy)
            } else {
                it.put("rotate", rotate)
                it.put("skew", skew)
                it.put("scale", scale)
                it.put("centerLocation", JSONObject().also { centerLocation ->
                    centerLocation.put("longitude", centerLongitude)
                    centerLocation.put("latitude", centerLatitude)
                })
                it.put("region", JSONObject().also { region ->
                    region.put("southwest", JSONObject().also { sw ->
                        sw.put("longitude", southwestLongitude)
                        sw.put("latitude", southwestLatitude)
                    })
                    region.put("northeast", JSONObject().also { ne ->
                        ne.put("longitude", northeastLongitude)
                        ne.put("latitude", northeastLatitude)
                    })
                })
            }
        }, JSONObject().also {
            it.put("type", type)
        })
    }

    fun notifyOnPOITap(
        host: Host?,
        mapId: String,
        poiName: String,
        longitude: Double,
        latitude: Double
    ) {
        if (host == null) {
            FLog.e(TAG, "notifyOnPOITap host is null!")
            return
        }
        notifyPageSubscribe(host, mapId, "poitap", JSONObject().also {
            it.put("name", poiName)
            it.put("longitude", longitude)
            it.put("latitude", latitude)
        }, null)
    }

    fun notifyOnAnchorPointTap(
        host: Host?,
        mapId: String,
        longitude: Double,
        latitude: Double
    ) {
        if (host == null) {
            FLog.e(TAG, "notifyOnAnchorPointTap host is null!")
            return
        }
        notifyPageSubscribe(host, mapId, "anchorpointtap", JSONObject().also {
            it.put("longitude", longitude)
            it.put("latitude", latitude)
        }, null)
    }

    fun notifyOnMarkerClusterClick(
        host: Host?,
        mapId: String,
        clusterId: Long?,
        center: LatLng,
        markerIds: List<Long>
    ) {
        if (host == null) {
            FLog.e(TAG, "notifyOnMarkerClusterClick host is null!")
            return
        }
        // Cluster events skip buildEventJson: mapId sits inside the payload itself, and the
        // handler name is the only event label.
        val json = JSONObject()
            .put("mapId", mapId)
            .put("cluster", JSONObject().also {
                // A null clusterId leaves the key out, unlike the marker tap methods, which write
                // a JSON null.
                if (clusterId != null) {
                    it.put("clusterId", clusterId)
                }
                it.put("center", JSONObject().also { centerLocation ->
                    centerLocation.put("longitude", center.longitude)
                    centerLocation.put("latitude", center.latitude)
                })
                // JSONArray(markerIds) copies the ids into a JSON array in list order.
                it.put("markerIds", JSONArray(markerIds))
            })
        notifyServiceSubscribe(host, "mapMarkerClusterClick", json.toString())
    }

    fun notifyOnMarkerClusterCreate(
        host: Host?,
        mapId: String,
        clusterId: Int,
        center: LatLng,
        markerIds: List<Long>
    ) {
        if (host == null) {
            FLog.e(TAG, "notifyOnMarkerClusterCreate host is null!")
            return
        }
        val json = JSONObject()
            .put("mapId", mapId)
            .put("clusters", JSONArray().also {
                it.put(
                    JSONObject().also { cluster ->
                        cluster.put("clusterId", clusterId)
                        cluster.put("center", JSONObject().also { centerLocation ->
                            centerLocation.put("longitude", center.longitude)
                            centerLocation.put("latitude", center.latitude)
                        })
                        cluster.put("markerIds", JSONArray(markerIds))
                    }
                )
            })
        notifyServiceSubscribe(host, "mapMarkerClusterCreate", json.toString())
    }
}
