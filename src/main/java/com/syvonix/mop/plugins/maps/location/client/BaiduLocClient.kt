/*
 * Adapts the Baidu location SDK to AbstractLocationClient. The constructor passes the privacy
 * consent, builds and configures a LocationClient, and registers a listener that sends every fix
 * to handleLocation. For single updates, startLocation also schedules lastKnownRunnable 5000 ms
 * later. That runnable feeds the SDK's last known location into handleLocation with lastKnown set,
 * which bypasses the accuracy filter. handleLocation either accepts a fix, stopping a single
 * request and building a Location, or rejects it; stopLocation cancels the pending fallback.
 */
package com.syvonix.mop.plugins.maps.location.client

import android.content.Context
import android.os.Handler
import android.util.Log
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import java.util.Locale

class BaiduLocClient(
        context: Context,
        singleUpdate: Boolean,
        allowBackground: Boolean,
        highAccuracy: Boolean,
        coordType: CoordType?,
        callback: LocationCallback
) : AbstractLocationClient(singleUpdate, allowBackground, highAccuracy, coordType, callback) {

    companion object {
        private const val TAG = "BaiduLocationClient"
    }

    private var locClient: LocationClient? = null

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * client.
     */
    private val handler = Handler()
    private val lastKnownRunnable = object : Runnable {

        override fun run() {
            handleLocation(locClient?.lastKnownLocation, true)
        }

    }

    init {
        val agree = InitializerUtils.getBaiduLocationAgreePrivacy(context)
        try {
            LocationClient.setAgreePrivacy(agree)
        } catch (throwable: Throwable) {
            // ignored
        }
        try {
            locClient = LocationClient(context.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
            val msg = "百度定位SDK：${e.message}"
            Log.e(TAG, msg)
            callback.onFailure(msg)
        }
        locClient?.also { client ->
            val option = LocationClientOption()
            // High-accuracy or continuous requests scan every 1000 ms (continuous) or 2000 ms
            // (single). A high-accuracy single request therefore keeps receiving fixes until
            // handleLocation accepts one. Only a single low-accuracy request asks for one fix in
            // Battery_Saving mode.
            if (highAccuracy || !singleUpdate) {
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
                option.setScanSpan(if (singleUpdate) 2000 else 1000)
            } else {
                option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving)
                option.isOnceLocation = true
            }
            // Only GCJ02 and BD09LL are requested from the SDK directly; for any other type the
            // SDK default is kept and handleLocation converts it.
            if (coordType == CoordType.GCJ02 || coordType == CoordType.BD09LL) {
                option.setCoorType(coordType.name.lowercase(Locale.getDefault()))
            }
            option.SetIgnoreCacheException(true)
            option.setEnableSimulateGps(false)
            option.setIsNeedAltitude(true)
            option.setIsNeedAddress(false)
            client.setLocOption(option)

            client.registerLocationListener(object : BDAbstractLocationListener() {

                override fun onReceiveLocation(loc: BDLocation?) {
                    handleLocation(loc, false)
                }

                override fun onLocDiagnosticMessage(locType: Int, diagnosticType: Int, diagnosticMessage: String?) {
                    // Diagnostics are logged for every locType except network fixes.
                    if (locType != BDLocation.TypeNetWorkLocation) {
                        FLog.d(TAG, "located, baidu locType:${locType} diagnosticType:${diagnosticType} diagnosticMessage:${diagnosticMessage}")
                    }
                }

            })
        }
    }

    override fun destroy() {
        super.destroy()
        // Only drops the reference: later start calls do nothing, and stopLocation still removes
        // the pending fallback.
        locClient = null
    }

    override fun startLocation() {
        locClient?.also {
            onStartLocation()
            it.start()
            // The 5000 ms fallback ends a single request even if no live fix passes the accuracy
            // filter.
            if (singleUpdate) {
                handler.postDelayed(lastKnownRunnable, 5000)
            }
        }
    }

    override fun stopLocation() {
        super.stopLocation()
        locClient?.stop()
        handler.removeCallbacks(lastKnownRunnable)
    }

    private fun handleLocation(loc: BDLocation?, lastKnown: Boolean) {
        // Matching one of these constants implies loc is not null; checkNotNull lets the compiler
        // treat it that way.
        when (loc?.locType) {
            // An offline fix is passed along with the GPS and network types as a usable fix.
            BDLocation.TypeGpsLocation, BDLocation.TypeOffLineLocation, BDLocation.TypeNetWorkLocation -> {
                checkNotNull(loc)
                FLog.d(TAG, StringBuilder().apply {
                    append("locationResult:")
                    append(" locTypeDescription:").append(loc.locTypeDescription)
                    append(", coordType:").append(loc.coorType)
                    append(", latitude:").append(loc.latitude)
                    append(", longitude:").append(loc.longitude)
                    append(", accuracy:").append(loc.radius)
                    append(", altitude:").append(loc.altitude)
                    append(", speed:").append(loc.speed)
                }.toString())
                val accuracy = if (loc.hasRadius()) loc.radius else 0F
                // A live single high-accuracy fix is dropped unless it is GPS with a radius under
                // 30 m. A network fix of 40 m or a GPS fix of 35 m waits for the next scan or the
                // fallback, while a GPS fix of 25 m is accepted. A GPS fix without a radius counts
                // as 0 and passes.
                if (singleUpdate && highAccuracy && (loc.locType != BDLocation.TypeGpsLocation || accuracy >= 30) && !lastKnown) {
                    return
                }
                if (singleUpdate) {
                    stopLocation()
                }
                val altitude = if (loc.hasAltitude()) loc.altitude else 0.0
                val speed = if (loc.hasSpeed()) loc.speed else 0F
                var coordinate = Coordinate(loc.latitude, loc.longitude)
                val targetType = coordType
                if (targetType != null) {
                    // The SDK's coorType string is matched to a CoordType by its uppercase name
                    // before conversion to the requested type.
                    coordinate = convertCoordinate(coordinate, CoordType.valueOf(loc.coorType.uppercase(Locale.getDefault())), targetType)
                }
                val type = coordType?.name ?: loc.coorType
                // For example, 36 km/h becomes 36*1000/3600 = 10 m/s; vertical accuracy is always
                // 0 here.
                callback.onLocationResult(
                        Location(
                                type = type.lowercase(Locale.getDefault()),
                                latitude = coordinate.latitude,
                                longitude = coordinate.longitude,
                                accuracy = accuracy.toDouble(),
                                altitude = altitude,
                                speed = speed * 1000 / 3600, // 百度返回的是千米/小时，高德返回的是米/秒
                                verticalAccuracyMeters = 0.0,
                                horizontalAccuracyMeters = accuracy.toDouble()
                        )
                )
            }
            else -> {
                // Reached for a null loc, a null last known location, or any other locType;
                // continuous requests only log and keep scanning.
                val msg = "located failure! baidu locType:${loc?.locType}"
                FLog.d(TAG, msg)
                if (singleUpdate) {
                    stopLocation()
                    callback.onFailure(msg)
                }
            }
        }
    }

}
