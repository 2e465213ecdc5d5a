/*
 * Implements the map plugin's shared operations on top of a map fragment and activity that
 * subclasses supply. It turns camera values into JSON, adds and removes markers, opens an external
 * navigation app, sets the location icon, and animates markers. The two companion maps are keyed
 * by marker id. They hold the running moveAlong animator and the running translateMarker
 * AnimatorSet, so a new call for the same marker can stop the old animation. Because the maps live
 * in the companion object, every instance shares them. moveAlong reuses one ValueAnimator segment
 * by segment and lets DurationCalculator split the requested time by distance. translateMarker
 * combines a position animator with an optional rotation animator.
 */
package com.syvonix.mop.plugins.maps.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import android.view.animation.LinearInterpolator
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.util.DistanceUtils
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import com.syvonix.mop.plugins.maps.map.util.LatLngEvaluator
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.map.util.RouteNavigator
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import java.io.File
import org.json.JSONObject

abstract class BaseMapApi : MapOperations {
    protected abstract fun getMapFragment(): IMapFragment

    protected abstract fun getActivity(): FragmentActivity

    protected abstract fun getApiName(): String?

    companion object {
        // Created on the first moveAlong call and set back to null once the last path finishes. An
        // entry is replaced, not removed, when the same marker starts a new path.
        private var animators: MutableMap<Long?, ValueAnimator>? = null
        // Created on the first translateMarker call. Entries are removed only by
        // AnimationEndListener, and the map is never reset to null.
        private var animatorSets: MutableMap<Long?, AnimatorSet>? = null
    }

    protected fun skewToJson(skew: Float): JSONObject = JSONObject()
            .put("skew", skew)

    protected fun scaleToJson(scale: Float): JSONObject = JSONObject()
            .put("scale", scale)

    override fun getRotation(callback: ICallback) {
        // The map's bearing is reported under the key "rotate".
        callback.onSuccess(rotateToJson(getMapFragment().getBearing()))
    }

    protected fun latLngToJson(longitude: Double, latitude: Double): JSONObject = JSONObject()
            .put("longitude", longitude)
            .put("latitude", latitude)

    protected fun boundsToJson(
        swLongitude: Double,
        swLatitude: Double,
        neLongitude: Double,
        neLatitude: Double
    ): JSONObject = JSONObject()
        .apply {
            put(
                "southwest", JSONObject()
                    .put("longitude", swLongitude)
                    .put("latitude", swLatitude)
            )
            put(
                "northeast", JSONObject()
                    .put("longitude", neLongitude)
                    .put("latitude", neLatitude)
            )
        }

    protected fun rotateToJson(rotate: Float): JSONObject = JSONObject()
        .put("rotate", rotate)

    protected fun pointToJson(point: Point): JSONObject = JSONObject()
        .put("x", point.x)
        .put("y", point.y)

    override fun addMarkers(markers: List<Marker?>, clear: Boolean, callback: ICallback) {
        // Success is reported right after handing the list and clear flag to the fragment,
        // whatever the fragment does with them.
        getMapFragment().setMarkers(markers, clear)
        callback.onSuccess(null)
    }

    override fun initMarkerCluster(
        enableDefaultStyle: Boolean,
        zoomOnClick: Boolean,
        gridSize: Int,
        callback: ICallback
    ) {
        getMapFragment().isZoomToCluster = zoomOnClick
        getMapFragment().updateSettings(enableDefaultStyle, gridSize)
        callback.onSuccess(null)
    }

    override fun openMapApp(
        longitude: Double,
        latitude: Double,
        destination: String,
        callback: ICallback
    ) {
        // Uses the configured coordinate type only when the fragment uses a custom one; otherwise
        // navigation gets "gcj02".
        val target = if (MarkerUtils.useCustomCoordType(getMapFragment())) {
            InitializerUtils.getCoordType(getActivity())
        } else {
            "gcj02"
        }

        RouteNavigator.navigate(getActivity(), target, longitude, latitude, destination, callback)
    }

    /**
     * Normalises MarkerUtils' bearing into [0, 360).
     */
    private fun bearing(from: LatLng, to: LatLng): Float {
        return normalizeDegrees(
            MarkerUtils.getBearing(
                from,
                to
            ).toFloat()
        )
    }

    override fun moveAlong(
        markerId: Long?,
        path: List<LatLng>,
        autoRotate: Boolean,
        duration: Int,
        callback: ICallback
    ) {
        // Plain markers are searched before the cluster data source, and the first match wins.
        val marker = getMapFragment().markers.firstOrNull { it != null && markerId == MarkerUtils.getMarkerId(it) }
            ?: getMapFragment().clusterManager.dataSource.markers.firstOrNull { it != null && markerId == MarkerUtils.getMarkerId(it) }
        if (marker == null) {
            callback.onFail(
                apiFail(
                    getApiName()!!,
                    "marker with markerId($markerId) dose not exist"
                )
            )
            return
        }
        // At least two points are needed to form one segment.
        if (path.size < 2) {
            callback.onFail(apiFail(getApiName()!!, "invalid path"))
            return
        }
        // Listeners are removed before cancel, because cancel fires onAnimationEnd. Without this,
        // the old animation would advance to its next segment or remove the map entry that the new
        // animator is about to take.
        animators?.get(markerId)?.apply {
            removeAllListeners()
            cancel()
        }

        // Sums the segment lengths. For example, A→B of 100 m and B→C of 300 m give 400.
        val totalDistance = (0 until path.size - 1).asSequence()
            .sumByDouble { DistanceUtils.distanceBetween(path[it], path[it + 1]) }
        // One calculator serves all segments, so its elapsed total carries the planned time across
        // them.
        val durationCalculator = DurationCalculator(totalDistance, duration)

        var from = path.first()
        var to = path[1]

        if (autoRotate) {
            // The marker's angle is the path bearing plus the map's bearing, so the marker faces
            // along the path on a rotated map.
            MarkerUtils.setRotation(marker, bearing(from, to) + getMapFragment().getBearing())
        }

        MarkerUtils.setPosition(marker, from)

        // This single animator is reused for every segment; configure resets its endpoints and
        // duration before each start.
        val valueAnimator =
            ValueAnimator.ofObject(LatLngEvaluator(), from, to).apply { interpolator = LinearInterpolator() }
        (animators ?: mutableMapOf<Long?, ValueAnimator>().apply {
            animators = this
        })[markerId] = valueAnimator

        durationCalculator.configure(valueAnimator, from, to)

        valueAnimator.addListener(object : AnimatorListenerAdapter() {
            // Holds the start index of the next segment. After the first segment (path[0]→path[1])
            // ends, index 1 selects path[1]→path[2].
            private var index = 1
            // Captured just before the first start, so currentTime - startTime is the real time
            // spent on all finished segments.
            private var startTime = System.currentTimeMillis()

            override fun onAnimationEnd(animation: Animator) {
                val currentTime = System.currentTimeMillis()

                // With three points, size - 2 is 1. Index 1 runs the second segment, then index 2
                // ends the path.
                if (index <= path.size - 2) {
                    from = path[index]
                    to = path[index + 1]
                    ++index

                    if (autoRotate) {
                        MarkerUtils.setRotation(
                            marker,
                            bearing(from, to) + getMapFragment().getBearing()
                        )
                    }

                    // Shorten the next segment by the time already lost on earlier segments
                    val delay = currentTime - startTime - durationCalculator.elapsed
                    // The delay is the real time spent minus the planned time so far, and it is
                    // measured before configure adds this segment's share. For example, planned
                    // 500 ms and actual 530 ms give a delay of 30, so a 1500 ms segment runs 1470
                    // ms. A negative delay lengthens the segment instead.
                    durationCalculator.configure(valueAnimator, from, to, delay)
                    valueAnimator.start()
                } else {
                    // After the last segment the entry is dropped, and the whole map is dropped
                    // once it is empty.
                    animators?.remove(markerId)
                    if (animators?.isEmpty() == true) {
                        animators = null
                    }
                }
            }
        })

        valueAnimator.addUpdateListener(MarkerPositionListener(marker))
        valueAnimator.start()

        // Success is reported as soon as the first segment starts, not when the marker arrives.
        callback.onSuccess(null)
    }

    override fun removeMarkers(markerIds: Array<Long>, callback: ICallback) {
        // While the fragment's mapParams.markers is non-null, the ids are only queued in
        // waitingRemoveMarkersFromApi and success is reported at once.
        if (getMapFragment().mapParams.markers != null
        ) {
            getMapFragment().waitingRemoveMarkersFromApi.addAll(markerIds)
            callback?.onSuccess(null)
        } else {
            var refreshMarker = false
            var refreshClusters = false
            // Each id is removed from the first place it is found: plain markers first, then
            // cluster strategy items. return@forEach moves on to the next id, and unknown ids are
            // ignored.
            markerIds.forEach { id ->
                getMapFragment().markers.firstOrNull { it != null && id == MarkerUtils.getMarkerId(it) }?.run {
                    getMapFragment().removeMarker(this)
                    refreshMarker = true
                    return@forEach
                }

                getMapFragment().clusterManager.strategy.items.firstOrNull { id == it.model.id }?.run {
                    getMapFragment().clusterManager.strategy.removeItem(this)
                    refreshClusters = true
                    return@forEach
                }
            }

            // Each refresh runs once after all removals, and only for the collection that changed.
            if (refreshMarker) {
                getMapFragment().refreshMarkers()
            }

            if (refreshClusters) {
                getMapFragment().clusterManager.scheduleCluster()
            }

            callback?.onSuccess(null)
        }
    }

    override fun setCenterOffset(offset: Array<Double>, callback: ICallback) {
        // Each of the first two values is clamped into [0.25, 0.75] and written back into the
        // array: 0.9 becomes 0.75 and 0.1 becomes 0.25. The array needs at least two elements.
        val offsetX = Math.min(0.75, Math.max(0.25, offset[0]))
        val offsetY = Math.min(0.75, Math.max(0.25, offset[1]))
        offset[0] = offsetX
        offset[1] = offsetY
    }

    override fun setLocMarkerIcon(host: Host, iconPath: String, callback: ICallback) {
        // Each failing branch clears this flag so that the single onSuccess at the end is skipped.
        // The network branch never clears it.
        var success = true
        // Icons are treated as drawn for 480 dpi.
        val defaultDpi = 480 // res/drawable-xxhdpi
        val screenDpi = getActivity().resources.displayMetrics.densityDpi
        if (URLUtil.isNetworkUrl(iconPath)) {
            ImageLoader.get(getActivity()).load(iconPath, object: BitmapCallback{
                override fun onLoadSuccess(bitmap: Bitmap) {
                    getActivity()?.runOnUiThread {
                        // Scales by screen dpi over 480. For example, on a 320 dpi screen a 90 px
                        // icon becomes 60 px.
                        val scale = (screenDpi / defaultDpi.toFloat())
                        val w = bitmap.width * scale
                        val h = bitmap.height * scale
                        val result = Bitmap.createScaledBitmap(bitmap, w.toInt(), h.toInt(), true)
                        setMyLocationIcon(result)
                    }
                }

                override fun onLoadFailure() {
                    // A failed download falls back to the bundled icon. Success has already been
                    // reported by then.
                    getActivity()?.runOnUiThread {
                        val result =
                                BitmapFactory.decodeResource(getActivity()?.resources, R.drawable.fin_mop_plugins_map_location_marker)
                        setMyLocationIcon(result)
                    }
                }
            })
        } else {
            // An empty path skips resolution and leads to the bundled icon.
            val absolutePath = if (iconPath.isNotEmpty()) {
                host.appConfig.getLocalFileAbsolutePath(getActivity(), iconPath)
            } else {
                ""
            }
            if (absolutePath.isNullOrEmpty()) {
                // Fall back to the bundled default marker icon
                val result =
                    BitmapFactory.decodeResource(
                        getActivity().resources,
                        R.drawable.fin_mop_plugins_map_location_marker
                    )
                setMyLocationIcon(result)
            } else {
                val file = File(absolutePath)
                if (file.exists()) {
                    // Setting inDensity and inTargetDensity makes the decoder apply the same
                    // screen/480 scaling as the network branch.
                    BitmapFactory.Options().let {
                        it.inDensity = defaultDpi
                        it.inTargetDensity = screenDpi
                        val result = BitmapFactory.decodeFile(absolutePath, it)
                        // decodeFile returns null for data it cannot decode, and the failure is
                        // reported with a null payload.
                        if (result == null) {
                            success = false
                            callback.onFail(null)
                        } else {
                            setMyLocationIcon(result)
                        }
                    }
                } else {
                    callback.onFail(
                        JSONObject().put(
                            "errMsg",
                            "setLocMarkerIcon: fail file not found"
                        )
                    )
                    success = false
                }
            }

        }

        // Reached by every branch; for network URLs this runs before the image has loaded.
        if (success) {
            callback.onSuccess(null)
        }
    }

    override fun translateMarker(
        markerId: Long?,
        destination: LatLng,
        autoRotate: Boolean,
        rotate: Double,
        moveWithRotate: Boolean,
        duration: Int,
        callback: ICallback
    ) {
        // Same lookup order as moveAlong: plain markers, then the cluster data source.
        val marker = getMapFragment().markers.firstOrNull { it != null && markerId == MarkerUtils.getMarkerId(it) }
            ?: getMapFragment().clusterManager.dataSource.markers.firstOrNull { it != null && markerId == MarkerUtils.getMarkerId(it) }
        if (marker == null) {
            callback.onFail(
                apiFail(
                    getApiName()!!,
                    "marker with markerId($markerId) dose not exist"
                )
            )
            return
        }
        // A running animation for the same marker is stopped; its end listener answers its own
        // call.
        animatorSets?.get(markerId)?.cancel()

        // This local set, not the companion map of the same name, is stored by marker id so a
        // later call can cancel it.
        val animators = AnimatorSet()
        // An AnimatorSet also calls onAnimationEnd when it is cancelled, so every call gets its
        // success callback.
        animators.addListener(AnimationEndListener(callback, markerId))
        (animatorSets ?: mutableMapOf<Long?, AnimatorSet>().apply {
            animatorSets = this
        })[markerId] = animators

        val startLatLng = MarkerUtils.getPosition(marker)
        val positionAnimator = ValueAnimator.ofObject(LatLngEvaluator(), startLatLng, destination)
            .apply {
                interpolator = LinearInterpolator()
                setDuration(duration.toLong())
                addUpdateListener(MarkerPositionListener(marker))
            }

        // The start angle is normalised to [0, 360) so it can be compared with the end angle.
        var startRotate = normalizeDegrees(MarkerUtils.getRotation(marker))
        var endRotate = if (autoRotate) {
            normalizeDegrees(bearing(startLatLng, destination) + getMapFragment().getBearing())
        } else {
            normalizeDegrees(rotate.toFloat())
        }

        // Rotate along the shorter arc
        if (Math.abs(endRotate - startRotate) > 180) {
            // For start 350 and end 10, the difference is 340, so end becomes 370 and the marker
            // turns 20° through 0. For start 10 and end 350, start becomes 370 instead.
            if (endRotate > startRotate) {
                startRotate += 360
            } else {
                endRotate += 360
            }
        }

        // Angles equal modulo 360 need no rotation, for example 0 and 360, so no rotate animator
        // is made.
        val rotateAnimator = if ((startRotate % 360) != (endRotate % 360)) {
            ValueAnimator.ofObject(FloatEvaluator(), startRotate, endRotate)
                .apply {
                    interpolator = LinearInterpolator()
                    if (moveWithRotate) {
                        setDuration(positionAnimator.duration)
                    } else {
                        setDuration(500)
                    }
                    addUpdateListener(MarkerRotateUpdater(marker))
                }
        } else {
            null
        }

        // With moveWithRotate rotation runs with movement; otherwise the 500 ms rotation plays
        // first, then the move.
        animators.play(positionAnimator).let {
            // play/with starts both animators together; play/after starts the move only when the
            // rotation ends.
            rotateAnimator?.apply {
                if (moveWithRotate) {
                    it.with(this)
                } else {
                    it.after(this)
                }
            }
        }

        animators.start()
    }

    /** Answers translateMarker's call when its animation ends (or is cancelled) and forgets it. */
    private class AnimationEndListener(private val callback: ICallback, private val markerId: Long?) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // The identity check keeps a set that ends after being replaced from removing the
            // newer call's entry.
            if (animatorSets?.get(markerId) === animation) animatorSets?.remove(markerId)
            callback.onSuccess(null)
        }
    }

    private fun normalizeDegrees(degrees: Float): Float {
        // Kotlin's % keeps the dividend's sign, so -30 gives -30, which becomes 330; 725 gives 5.
        val remainder = degrees % 360
        return if (remainder < 0) remainder + 360 else remainder
    }
}
