/*
 * Adapts Tencent's location SDK to the same applet client contract, registering the client itself
 * as the SDK listener. The constructor applies the stored privacy consent and creates a manager
 * that reports in GCJ02 or WGS84 when coordType names one of them. It then builds a request whose
 * mode and interval follow the single/high-accuracy flags. startLocation registers the listener
 * and turns a non-zero or missing result code into an immediate failure. onLocationChanged
 * converts each fix from its reported coordinate system to coordType and forwards it.
 */
package com.syvonix.mop.plugins.maps.location.client

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import java.util.Locale

class TencentLocationClient(
    context: Context,
    singleUpdate: Boolean,
    allowBackground: Boolean,
    highAccuracy: Boolean,
    coordType: CoordType?,
    callback: LocationCallback,
) : AbstractLocationClient(
    singleUpdate, allowBackground, highAccuracy, coordType, callback
), TencentLocationListener {
    private var tencentLocationManager: TencentLocationManager? = null
    private var tencentLocationRequest: TencentLocationRequest? = null

    init {
        // Consent is applied before the manager is created; any throwable from the SDK is
        // swallowed so construction still proceeds.
        val agreePrivacy = InitializerUtils.getTencentLocationAgreePrivacy(context)
        try {
            TencentLocationManager.setUserAgreePrivacy(agreePrivacy)
        } catch (ignored: Throwable) {
        }

        tencentLocationManager = TencentLocationManager(context.applicationContext).apply {
            // Other coordType values leave the manager's default coordinate type;
            // onLocationChanged reads the actual type from each fix.
            if (coordType == CoordType.GCJ02) {
                setCoordinateType(com.tencent.map.geolocation.TencentLocationManager.COORDINATE_TYPE_GCJ02)
            } else if (coordType == CoordType.WGS84) {
                setCoordinateType(com.tencent.map.geolocation.TencentLocationManager.COORDINATE_TYPE_WGS84)
            }
            setMockEnable(false)
            setSystemCacheEnable(true)
        }
        tencentLocationRequest = TencentLocationRequest.create().apply {
            // Same three-way split as the fused client. A single fix at low accuracy uses mode 11
            // at 1000 ms. A single fix at high accuracy uses mode 10 with GPS first for up to 5000
            // ms at 2000 ms. Continuous updates use mode 10 at 1000 ms.
            if (!highAccuracy && singleUpdate) {
                setLocMode(11)
                setInterval(1000)
            } else {
                setLocMode(10)
                if (singleUpdate) {
                    setGpsFirst(true)
                    setGpsFirstTimeOut(5000)
                }
                setInterval(if (singleUpdate) 2000 else 1000)
            }
            setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_GEO)
            setAllowCache(true)
            setAllowDirection(false)
        }
    }

    override fun destroy() {
        super.destroy()
        tencentLocationManager = null
        tencentLocationRequest = null
    }

    override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?) {
        // A single request unsubscribes on its first callback, whether it carries a fix or an
        // error.
        if (singleUpdate) {
            stopLocation()
        }
        if (error == TencentLocation.ERROR_OK && location != null) {
            FLog.d(
                TAG,
                "locationResult: provider:${location.provider}, latitude:${location.latitude}, longitude:${location.longitude}, " +
                        "accuracy:${location.accuracy}, altitude:${location.altitude}, speed:${location.speed}"
            )
            val accuracy = location.accuracy
            val altitude = location.altitude
            val speed = location.speed

            // Anything other than GCJ02 is treated as WGS84 before conversion.
            val sourceType = if (location.coordinateType == TencentLocationManager.COORDINATE_TYPE_GCJ02) {
                CoordType.GCJ02
            } else {
                CoordType.WGS84
            }

            // Converts from the fix's own system to coordType, e.g. a GCJ02 fix with WGS84
            // requested is converted, while matching systems pass through convertCoordinate
            // unchanged in type.
            var coordinate = Coordinate(location.latitude, location.longitude)
            val targetType = coordType
            if (targetType != null) {
                coordinate = convertCoordinate(coordinate, sourceType, targetType)
            }
            // The label is the target type, or the detected source when none is set, e.g. null
            // coordType with a GCJ02 fix gives "gcj02". Vertical accuracy is always 0.0 here.
            callback.onLocationResult(
                Location(
                    (coordType?.name ?: sourceType.name).lowercase(Locale.getDefault()),
                    coordinate.latitude,
                    coordinate.longitude,
                    accuracy.toDouble(),
                    altitude,
                    speed,
                    0.0,
                    accuracy.toDouble(),
                )
            )
        } else {
            val msg = "located failure! tencent error:$error reason:$reason"
            FLog.d(TAG, msg)
            // Errors end the request with onFailure only for single fixes; continuous sessions
            // just log and keep listening.
            if (singleUpdate) {
                callback.onFailure(msg)
            }
        }
    }

    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {
        // no impl
    }

    override fun startLocation() {
        // A null manager after destroy gives a null code, which takes the failure branch and
        // reports the default message.
        val errorNo = tencentLocationManager?.requestLocationUpdates(tencentLocationRequest, this)
        if (errorNo != null && errorNo == 0) {
            onStartLocation()
        } else {
            // Unregisters first so a rejected start leaves no listener or started state behind.
            // Codes 1 to 4 map to fixed messages, and any other code gets the default message.
            stopLocation()
            val reason = "腾讯定位SDK：" + when (errorNo) {
                1 -> "设备缺少使用腾讯定位服务需要的基本条件"
                2 -> "manifest 中配置的 key 不正确"
                3 -> "自动加载libtencentloc.so失败"
                4 -> "未设置或未同意用户隐私"
                else -> "未知错误"
            }
            Log.e(TAG, reason)
            callback.onFailure(reason)
        }
    }

    override fun stopLocation() {
        super.stopLocation()
        // Removes this listener from the manager; after destroy only the base-class stop runs.
        tencentLocationManager?.removeUpdates(this)
    }

    companion object {
        private const val TAG = "TencentLocationClient"
    }
}
