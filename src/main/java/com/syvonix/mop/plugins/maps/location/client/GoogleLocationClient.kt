/*
 * Delivers device positions from the fused location provider to an applet location callback,
 * either as one fix or as a continuous stream. The constructor builds one LocationRequest and one
 * provider callback from the flags. startLocation then either tries the cached last location first
 * (single fix, low accuracy) or subscribes directly. A single-fix subscription is guarded by a
 * 5000 ms timeout that falls back to the last known location. Each fix goes through
 * reportLocation, which zero-fills absent fields, converts from WGS84 to coordType when one is
 * set, and hands the result to the callback.
 */
package com.syvonix.mop.plugins.maps.location.client

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.util.Locale

class GoogleLocationClient(
    context: Context,
    singleUpdate: Boolean,
    allowBackground: Boolean,
    highAccuracy: Boolean,
    coordType: CoordType?,
    callback: com.syvonix.lib.applet.sdk.location.LocationCallback
) : AbstractLocationClient(
    singleUpdate, allowBackground, highAccuracy, coordType, callback
) {
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds this
     * client; it only schedules and cancels the timeout.
     */
    private val handler = Handler()
    // A single update that does not arrive in time falls back to the last known location.
    private val timeoutRunnable = object : Runnable {
        override fun run() {
            stopLocation()
            requestLastLocation()
        }
    }
    /**
     * Nullable so destroy can drop it; every use is a safe call, so after destroy, starting,
     * stopping and cache lookups do nothing with the provider.
     */
    private var fusedClient: FusedLocationProviderClient? = null
    private val locationRequest: LocationRequest
    private val locationCallback: com.google.android.gms.location.LocationCallback

    init {
        fusedClient = LocationServices.getFusedLocationProviderClient(context.applicationContext)

        locationRequest = LocationRequest.create()
        // Three cases: single fix with low accuracy gives balanced power at 1000 ms; single fix
        // with high accuracy gives high accuracy at 2000 ms; continuous updates always use high
        // accuracy at 1000 ms, whatever highAccuracy says.
        if (!highAccuracy && singleUpdate) {
            locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            locationRequest.interval = 1000
        } else {
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = if (singleUpdate) 2000 else 1000
        }
        locationRequest.fastestInterval = 1000

        locationCallback = object : com.google.android.gms.location.LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // Stopping before reporting removes the subscription and cancels the pending
                // timeout, so a single request cannot also be answered a second time by the
                // timeout fallback.
                if (singleUpdate) stopLocation()
                val location = if (locationResult != null) {
                    locationResult.lastLocation
                } else {
                    // A null result is not reported directly; the cached last location is reported
                    // instead, if one exists.
                    requestLastLocation()
                    null
                }
                location?.also(::reportLocation)
            }
        }
    }

    override fun destroy() {
        super.destroy()
        fusedClient = null
    }

    @SuppressLint("MissingPermission")
    override fun startLocation() {
        onStartLocation()
        // A single fix at low accuracy is served from the cache when possible. Only when the cache
        // is empty does it subscribe and arm the 5000 ms timeout. A failed cache lookup reports
        // failure at once, without subscribing.
        if (singleUpdate && !highAccuracy) {
            fusedClient?.lastLocation?.addOnSuccessListener { location ->
                if (location != null) {
                    // Ends the session before reporting, matching what the update callback does
                    // for single fixes.
                    stopLocation()
                    reportLocation(location)
                } else {
                    fusedClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                    handler.postDelayed(timeoutRunnable, 5000)
                }
            }?.addOnFailureListener { callback.onFailure("located failure! exception:${it.message}") }
        } else {
            fusedClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            // Continuous sessions have no timeout; they run until stopLocation is called.
            if (singleUpdate) {
                handler.postDelayed(timeoutRunnable, 5000)
            }
        }
    }

    override fun stopLocation() {
        super.stopLocation()
        // Removing both the provider callback and the queued timeout makes this the single
        // teardown path shared by the timeout, the update callback and the cache success path.
        fusedClient?.removeLocationUpdates(locationCallback)
        handler.removeCallbacks(timeoutRunnable)
    }

    @SuppressLint("MissingPermission")
    private fun requestLastLocation() {
        // A missing or failed lookup ends the request with onFailure only for single fixes. A
        // continuous session only logs it and keeps waiting for later updates.
        fusedClient?.lastLocation
            ?.addOnSuccessListener { location ->
                if (location != null) {
                    reportLocation(location)
                } else {
                    val msg = "located failure! location is null"
                    FLog.d(TAG, msg)
                    if (singleUpdate) {
                        callback.onFailure(msg)
                    }
                }
            }
            ?.addOnFailureListener {
                val msg = "located failure! exception:${it.message}"
                FLog.d(TAG, msg)
                if (singleUpdate) {
                    callback.onFailure(msg)
                }
            }
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun reportLocation(location: Location) {
        FLog.d(TAG, "locationResult: provider:${location.provider}, latitude:${location.latitude}" +
                ", longitude:${location.longitude}, accuracy:${location.accuracy}, altitude:${location.altitude}" +
                ", speed:${location.speed}" +
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ", verticalAccuracyMeters:${location.verticalAccuracyMeters}"
                } else {
                    ""
                })
        // Fields the fix lacks become zero, e.g. a fix without altitude is reported with altitude
        // 0.0.
        val accuracy = if (location.hasAccuracy()) location.accuracy else 0f
        val altitude = if (location.hasAltitude()) location.altitude else 0.0
        val speed = if (location.hasSpeed()) location.speed else 0f
        // Vertical accuracy exists only from API 26 (O); on older devices, or when absent, it is
        // reported as 0.0.
        val verticalAccuracyMeters = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            location.verticalAccuracyMeters.toDouble()
        } else {
            0.0
        }
        var coordinate = Coordinate(location.latitude, location.longitude)
        // Copied to a local so the null check smart-casts it for convertCoordinate; fused fixes
        // are always treated as WGS84.
        val targetType = coordType
        if (targetType != null) {
            coordinate = convertCoordinate(coordinate, CoordType.WGS84, targetType)
        }
        // The type label is the lowercased target name, or "wgs84" when no target is set, which
        // matches the unconverted coordinates.
        callback.onLocationResult(
            com.syvonix.lib.applet.sdk.location.model.Location(
                coordType?.name?.lowercase(Locale.getDefault()) ?: "wgs84",
                coordinate.latitude,
                coordinate.longitude,
                accuracy.toDouble(),
                altitude,
                speed,
                verticalAccuracyMeters,
                accuracy.toDouble(),
            )
        )
    }

    companion object {
        private const val TAG = "GoogleLocationClient"
    }
}
