/*
 * Wraps the AMap location SDK behind AbstractLocationClient. The constructor passes the host's
 * privacy consent to the SDK, builds an AMapLocationClient and configures it from the singleUpdate
 * and highAccuracy flags. It then installs a listener that turns each AMap fix into a Location for
 * the callback. startLocation and stopLocation drive the SDK client, and destroy releases it. If
 * the SDK client cannot be built, callback.onFailure gets the error and amapClient stays null, so
 * later calls do nothing to the SDK.
 */
package com.syvonix.mop.plugins.maps.location.client

import android.content.Context
import android.os.Build
import android.util.Log
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import java.util.Locale

class AMapLocClient(
        context: Context,
        singleUpdate: Boolean,
        allowBackground: Boolean,
        highAccuracy: Boolean,
        coordType: CoordType?,
        callback: LocationCallback
) : AbstractLocationClient(singleUpdate, allowBackground, highAccuracy, coordType, callback) {

    companion object {
        private const val TAG = "AMapLocClient"
    }

    /**
     * Null when the SDK constructor threw or after destroy; every method checks it before use.
     */
    private var amapClient: AMapLocationClient? = null

    init {
        // The privacy calls run before the client is built, and each one swallows any Throwable,
        // so a failing consent call does not stop construction.
        val (hasShow, hasContains, hasAgree) = InitializerUtils.getAmapLocationAgreePrivacy(context)
        // 设置合规
        try {
            AMapLocationClient.updatePrivacyShow(context, hasContains, hasShow)
        } catch (throwable: Throwable) {
            // ignored
        }
        try {
            AMapLocationClient.updatePrivacyAgree(context, hasAgree)
        } catch (throwable: Throwable) {
            // ignored
        }
        try {
            // The SDK gets the application context, not the passed context; a failure here is
            // reported once through onFailure.
            amapClient = AMapLocationClient(context.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
            val msg = "高德定位SDK：${e.message}"
            Log.e(TAG, msg)
            callback.onFailure(msg)
        }
        amapClient?.also { client ->
            val option = AMapLocationClientOption()
            // Any continuous request, or a single request that wants high accuracy, uses
            // Hight_Accuracy; only a single low-accuracy request uses Battery_Saving. For example,
            // singleUpdate=true with highAccuracy=true gives GPS-first with a 5000 ms GPS wait and
            // a 2000 ms interval, while singleUpdate=false gives a 1000 ms interval.
            if (highAccuracy || !singleUpdate) {
                option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                if (singleUpdate) {
                    option.isGpsFirst = true
                    option.gpsFirstTimeout = 5000
                }
                option.interval = if (singleUpdate) 2000 else 1000
            } else {
                option.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
            }
            // 设置是否单次定位
            option.isOnceLocation = singleUpdate
            // 设置是否允许模拟位置
            option.isMockEnable = false
            // 设置是否返回地址信息
            option.isNeedAddress = false
            // 设置是否开启定位缓存
            option.isLocationCacheEnable = true
            // 设置是否开启传感器
            option.isSensorEnable = true
            // 设置定位请求超时时间，单位是毫秒
            option.httpTimeOut = 5000
            client.setLocationOption(option)
            // 设置定位监听
            client.setLocationListener(object : AMapLocationListener {

                // For a single update the client is stopped before the fix is inspected, so the
                // first callback ends the request whether it succeeds or fails.
                override fun onLocationChanged(loc: AMapLocation?) {
                    if (singleUpdate) {
                        stopLocation()
                    }
                    // A null loc gives a null errorCode, which is not 0, so it takes the failure
                    // branch.
                    if (loc?.errorCode == 0) {
                        FLog.d(TAG, StringBuilder().apply {
                            append("locationResult:")
                            append(" provider:").append(loc.provider)
                            append(", coordType:").append(loc.coordType)
                            append(", latitude:").append(loc.latitude)
                            append(", longitude:").append(loc.longitude)
                            append(", accuracy:").append(loc.accuracy)
                            append(", altitude:").append(loc.altitude)
                            append(", speed:").append(loc.speed)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                append(", verticalAccuracyMeters:").append(loc.verticalAccuracyMeters)
                            }
                        }.toString())
                        // Values the fix does not carry are reported as 0; vertical accuracy also
                        // needs API level 26.
                        val accuracy = if (loc.hasAccuracy()) loc.accuracy else 0F
                        val altitude = if (loc.hasAltitude()) loc.altitude.toDouble() else 0.0
                        val speed = if (loc.hasSpeed()) loc.speed else 0F
                        val verticalAccuracyMeters = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasVerticalAccuracy()) {
                            loc.verticalAccuracyMeters.toDouble()
                        } else {
                            0.0
                        }
                        var coordinate = Coordinate(loc.latitude, loc.longitude)
                        if (coordType != null) {
                            // The SDK's coordType string is matched to a CoordType by its
                            // uppercase name, and conversion runs only when the caller asked for a
                            // type.
                            coordinate = convertCoordinate(coordinate, CoordType.valueOf(loc.coordType.uppercase(Locale.getDefault())), coordType)
                        }
                        // The requested type is reported if there is one, otherwise the SDK's own,
                        // lowercased: GCJ02 becomes gcj02.
                        val type = coordType?.name ?: loc.coordType
                        callback.onLocationResult(
                                Location(
                                        type = type.lowercase(Locale.getDefault()),
                                        latitude = coordinate.latitude,
                                        longitude = coordinate.longitude,
                                        accuracy = accuracy.toDouble(),
                                        altitude = altitude,
                                        speed = speed,
                                        verticalAccuracyMeters = verticalAccuracyMeters,
                                        horizontalAccuracyMeters = accuracy.toDouble()
                                )
                        )
                    } else {
                        val msg = "located failure! amap errorCode:${loc?.errorCode} errorInfo:${loc?.errorInfo}"
                        FLog.d(TAG, msg)
                        // Continuous requests only log failures and keep running; single requests
                        // report them.
                        if (singleUpdate) {
                            callback.onFailure(msg)
                        }
                    }
                }
            })
        }
    }

    override fun destroy() {
        super.destroy()
        // Dropping the reference after onDestroy turns later start and stop calls into no-ops for
        // the SDK.
        amapClient?.onDestroy()
        amapClient = null
    }

    override fun startLocation() {
        // onStartLocation is signalled only when there is an SDK client to start.
        amapClient?.also {
            onStartLocation()
            it.startLocation()
        }
    }

    override fun stopLocation() {
        super.stopLocation()
        amapClient?.stopLocation()
    }
}
