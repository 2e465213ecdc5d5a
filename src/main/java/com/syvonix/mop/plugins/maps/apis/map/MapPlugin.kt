/*
 * Serves the single "invokeMapTask" API. Each call looks up a map fragment by mapId and checks
 * that the map is ready. It then wraps the fragment in the MapOperations implementation that fits
 * its type and sends eventName and its data object to a helper. The helper parses the JSON into
 * typed arguments. Results reach the caller through the ICallback: helpers report parsing failures
 * themselves, and the MapOperations calls report everything else. The event handler is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.syvonix.mop.plugins.maps.apis.map

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.maps.map.MapFragmentManager
import com.syvonix.mop.plugins.maps.map.MapOperations
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapApi
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.control.TencentMapApi
import com.syvonix.mop.plugins.maps.map.control.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.fragment.AMapFragment
import com.syvonix.mop.plugins.maps.map.fragment.AMapOperations
import com.syvonix.mop.plugins.maps.map.fragment2.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.fragment2.GoogleMapApi
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

internal class MapPlugin(
        private val host: Host
) : BaseApi(host.activity) {

    /**
     * Lazy initialization returns the same instance each time, so onDestroy unregisters exactly
     * the handler that onCreate registered.
     */
    private val mapEventHandler: MapEventHandler by lazy {
        MapEventHandler(host, this)
    }

    /**
     * Fragments are fetched from this manager by mapId, and invoke fails for any id it does not
     * return.
     */
    internal val mapManager by lazy { MapFragmentManager() }

    private val gson by lazy { Gson() }

    override fun onCreate() {
        ExtFinEventHelper.registerEventHandler(mapEventHandler)
    }

    override fun onDestroy() {
        ExtFinEventHelper.unregisterEventHandler(mapEventHandler)
    }

    override fun apis(): Array<String> {
        return arrayOf("invokeMapTask")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // optString never returns null, so whether the id is valid is left entirely to the lookup.
        val mapId: String = param.optString("mapId")
        val mapFragment = mapManager.getFragment(mapId)
        if (mapFragment == null) {
            callback.onFail(apiFail(event, "mapId does not exist"))
            return
        }

        // Readiness is checked before any MapOperations wrapper is built, so no operation runs
        // against a map that is not ready.
        if (!mapFragment.isMapReady()) {
            callback.onFail(apiFail(event, "map not ready"))
            return
        }

        val eventName = param.optString("eventName")
        // A missing or non-object data value becomes an empty object, so each helper falls back to
        // its own defaults instead of handling null.
        val data = param.optJSONObject("data") ?: JSONObject()

        // The maps of the other SDKs come with their own fragments; any other fragment is an
        // AMapFragment.
        val mapOperations =
            when {
                // Every branch casts activity to FragmentActivity, so the host activity must be
                // one or the cast throws.
                MarkerUtils.isGoogleMap(mapFragment) -> GoogleMapApi(
                    activity as FragmentActivity,
                    mapId,
                    mapFragment as GoogleMapFragment,
                    event,
                    callback
                )
                MarkerUtils.isBaiduMap(mapFragment) -> BaiduMapApi(
                    activity as FragmentActivity,
                    mapId,
                    mapFragment as BaiduMapFragment,
                    event,
                    callback
                )
                MarkerUtils.isTencentMap(mapFragment) -> TencentMapApi(
                    activity as FragmentActivity,
                    mapId,
                    mapFragment as TencentMapFragment,
                    event,
                    callback
                )
                else -> AMapOperations(
                    activity as FragmentActivity,
                    mapId,
                    mapFragment as AMapFragment,
                    event,
                    callback
                )
            }

        // The callback is passed both to the wrapper and to the helper, and whichever of them
        // finishes the request reports through it.
        dispatch(mapOperations, eventName, data, callback)

    }

    /**
     * Branches only extract arguments and hand them on. The unsupported failure is reported under
     * eventName rather than under the API event name.
     */
    private fun dispatch(mapOperations: MapOperations, eventName: String, data: JSONObject, callback: ICallback) {
        // An eventName that matches no branch fails as unsupported.
        when (eventName) {
            "openMapApp" -> {
                openMapApp(mapOperations, data, callback)
            }
            "initMarkerCluster" -> {
                initMarkerCluster(mapOperations, data, callback)
            }
            "addMarkers" -> {
                addMarkers(eventName, mapOperations, data, callback)
            }
            "removeMarkers" -> {
                removeMarkers(eventName, mapOperations, data, callback)
            }
            "moveAlong" -> {
                moveAlong(eventName, mapOperations, data, callback)
            }
            "fromScreenLocation" -> {
                fromScreenLocation(mapOperations, data, callback)
            }
            "translateMarker" -> {
                translateMarker(eventName, mapOperations, data, callback)
            }
            "includePoints" -> {
                includePoints(mapOperations, data, callback)
            }
            "moveToLocation" -> {
                moveToLocation(mapOperations, data, callback)
            }
            "getRegion" -> {
                // The getter events read nothing from data.
                getRegion(mapOperations, callback)
            }
            "getScale" -> {
                getScale(mapOperations, callback)
            }
            "getRotate" -> {
                getRotate(mapOperations, callback)
            }
            "getSkew" -> {
                getSkew(mapOperations, callback)
            }
            "setCenterOffset" -> {
                setCenterOffset(eventName, mapOperations, data, callback)
            }
            "toScreenLocation" -> {
                toScreenLocation(mapOperations, data, callback)
            }
            "getCenterLocation" -> {
                getCenterLocation(mapOperations, data, callback)
            }
            "setLocMarkerIcon" -> {
                setLocMarkerIcon(host, mapOperations, data, callback)
            }
            else -> callback.onFail(apiFail(eventName, "unsupported"))
        }
    }

    /**
     * Builds the point list and optional padding from data and passes both on, with the callback,
     * to includePoints on the wrapper.
     */
    private fun includePoints(
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        val points = ArrayList<LatLng>()
        data.optJSONArray("points")?.let { pointsObj ->
            for (i in 0 until pointsObj.length()) {
                // Null entries are skipped. Any other entry must be an object, or getJSONObject
                // throws, and a missing coordinate becomes NaN through optDouble.
                if (!pointsObj.isNull(i)) {
                    val point = pointsObj.getJSONObject(i)
                    points.add(
                        LatLng(
                            point.optDouble("latitude"),
                            point.optDouble("longitude")
                        )
                    )
                }
            }
        }
        // Padding stays null when absent. Otherwise it always has four values, with missing
        // indexes read as 0, so [10, 20] gives [10, 20, 0, 0].
        val padding = data.optJSONArray("padding")?.let {
            arrayOf(
                it.optInt(0),
                it.optInt(1),
                it.optInt(2),
                it.optInt(3)
            )
        }

        mapOperations.includePoints(
            points,
            padding,
            callback
        )
    }

    private fun initMarkerCluster(
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        // Absent keys give the defaults true, true and 60.
        val enableDefaultStyle = data.optBoolean("enableDefaultStyle", true)
        val zoomOnClick = data.optBoolean("zoomOnClick", true)
        val gridSize = data.optInt("gridSize", 60)
        mapOperations.initMarkerCluster(enableDefaultStyle, zoomOnClick, gridSize, callback)
    }

    private fun moveToLocation(
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        // The has check keeps an absent coordinate null, whereas optDouble alone would give NaN. A
        // present but non-numeric value becomes 0.0.
        val longitude = if (data.has("longitude")) data.optDouble("longitude", 0.0) else null
        val latitude = if (data.has("latitude")) data.optDouble("latitude", 0.0) else null

        mapOperations.moveToLocation(
            longitude,
            latitude,
            callback
        )
    }

    private fun openMapApp(mapOperations: MapOperations, data: JSONObject, callback: ICallback) {
        // Absent coordinates become NaN and an absent destination becomes an empty string.
        val longitude = data.optDouble("longitude")
        val latitude = data.optDouble("latitude")
        val destination = data.optString("destination")
        mapOperations.openMapApp(longitude, latitude, destination, callback)
    }

    private fun removeMarkers(
        eventName: String,
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        // getJSONArray throws if markerIds is absent or not an array, and that exception is not
        // caught here.
        val markerIdsJson = data.getJSONArray("markerIds")
        // Entries are read with getString, so 12 and "12" both become 12L. A JSON null stays null
        // and is skipped.
        // Any other unparsable entry fails the call, and the return leaves removeMarkers without
        // removing anything.
        val markerIds = Array<Long?>(markerIdsJson.length()) {
            if (markerIdsJson.isNull(it)) {
                null
            } else {
                try {
                    (markerIdsJson.getString(it)).toLong()
                } catch (t: Exception) {
                    callback.onFail(apiFail(eventName, "markerId should be Long"))
                    return
                }
            }
        }

        // Only non-null ids are forwarded, so [1, null, "3"] gives [1, 3].
        mapOperations.removeMarkers(
            markerIds.filterNotNull().toTypedArray(),
            callback
        )

    }

    private fun translateMarker(
        eventName: String,
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        // isNull is true for an absent key as well as for a JSON null, so both give a null
        // markerId. A value that does not parse fails the call before the destination is read.
        val markerId = if (!data.isNull("markerId")) {
            try {
                (data.getString("markerId")).toLong()
            } catch (t: Exception) {
                callback.onFail(apiFail(eventName, "markerId should be Long"))
                return
            }
        } else null


        // destination must be an object, or getJSONObject throws. A missing coordinate inside it
        // becomes 0.0.
        val destinationJson = data.getJSONObject("destination")
        val destination = LatLng(
            destinationJson.optDouble("latitude", 0.0),
            destinationJson.optDouble("longitude", 0.0)
        )

        // Defaults are autoRotate false, rotate 0.0, moveWithRotate false and duration 1000.
        mapOperations.translateMarker(
            markerId,
            destination,
            data.optBoolean("autoRotate"),
            data.optDouble("rotate", 0.0),
            data.optBoolean("moveWithRotate"),
            data.optInt("duration", 1000),
            callback
        )

    }

    private fun setCenterOffset(
        eventName: String,
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        // getJSONArray is called again for each of the two slots. If offset is missing or not an
        // array, the return leaves setCenterOffset with a single failure. Missing slots default to
        // 0.5, so [0.3] gives [0.3, 0.5].
        val offset = Array<Double>(2) {
            try {
                data.getJSONArray("offset")
            } catch (t: Exception) {
                callback.onFail(apiFail(eventName, "offset should be Array.<number>"))
                return
            }.optDouble(it, 0.5)
        }

        mapOperations.setCenterOffset(offset, callback)
    }

    private fun moveAlong(
        eventName: String,
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        // This parses markerId the same way as translateMarker: absent or null gives null, and an
        // unparsable value fails.
        val markerId = if (!data.isNull("markerId")) {
            try {
                (data.getString("markerId")).toLong()
            } catch (t: Exception) {
                callback.onFail(apiFail(eventName, "markerId should be Long"))
                return
            }
        } else null


        val path = ArrayList<LatLng>()
        // Null path entries are skipped, and missing coordinates become NaN.
        data.optJSONArray("path")?.let { pathObj ->
            for (i in 0 until pathObj.length()) {
                if (!pathObj.isNull(i)) {
                    val point = pathObj.getJSONObject(i)
                    path.add(
                        LatLng(
                            point.optDouble("latitude"),
                            point.optDouble("longitude")
                        )
                    )
                }
            }
        }

        // autoRotate defaults to true here, unlike in translateMarker, and an absent duration
        // becomes 0.
        mapOperations.moveAlong(
            markerId,
            path,
            data.optBoolean("autoRotate", true),
            data.optInt("duration"),
            callback
        )
    }

    private fun addMarkers(
        eventName: String,
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        // clear is false when absent.
        val clear = data.optBoolean("clear")

        // A JSON null in the array stays a null entry.
        val markers = data.optJSONArray("markers")?.run {
            // The array is turned back into text and parsed by Gson as a list of markers. A parse
            // error returns a failure that includes the exception text.
            try {
                gson.fromJson(
                    toString(),
                    object : TypeToken<List<Marker?>>() {}.type
                ) as List<Marker?>
            } catch (e: Exception) {
                callback.onFail(apiFail(eventName, "json parse error:$e"))
                return
            }
        }

        // markers is null only when the key is absent or not an array, because a parse failure has
        // already returned.
        if (null == markers) {
            callback.onFail(apiFail(eventName, "markers is null"))
            return
        }

        mapOperations.addMarkers(markers, clear, callback)
    }

    private fun fromScreenLocation(
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        // Absent x or y values become 0. This call takes the callback first.
        mapOperations.fromScreenLocation(callback, data.optInt("x"), data.optInt("y"))
    }

    private fun getCenterLocation(
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        // An absent iconPath becomes an empty string.
        val iconPath = data.optString("iconPath")
        mapOperations.getCenter(iconPath, callback)
    }

    private fun setLocMarkerIcon(
        host: Host,
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        val iconPath = data.optString("iconPath")
        // The host passed here is the same one the plugin was constructed with.
        mapOperations.setLocMarkerIcon(host, iconPath, callback)
    }

    private fun getRegion(
        mapOperations: MapOperations,
        callback: ICallback
    ) {
        mapOperations.getRegion(callback)
    }

    private fun getRotate(
        mapOperations: MapOperations,
        callback: ICallback
    ) {
        // getRotate maps onto the wrapper's getRotation.
        mapOperations.getRotation(callback)
    }

    private fun toScreenLocation(
        mapOperations: MapOperations,
        data: JSONObject,
        callback: ICallback
    ) {
        // Missing coordinates become NaN through optDouble.
        mapOperations.toScreenLocation(callback, LatLng(data.optDouble("latitude"), data.optDouble("longitude")))
    }

    private fun getScale(
        mapOperations: MapOperations,
        callback: ICallback
    ) {
        // The "getScale" event is answered with the map's zoom from getZoom.
        mapOperations.getZoom(callback)
    }

    private fun getSkew(
        mapOperations: MapOperations,
        callback: ICallback
    ) {
        mapOperations.getSkew(callback)
    }
}
