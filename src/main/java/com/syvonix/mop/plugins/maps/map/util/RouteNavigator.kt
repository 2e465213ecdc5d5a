package com.syvonix.mop.plugins.maps.map.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.CoordinateTransform
import com.syvonix.mop.plugins.maps.util.isPackageEnabled

/**
 * Opens the route to a place in a map app of the device: the first of AMap, Baidu Maps and Tencent
 * Maps that is installed.
 */
object RouteNavigator {
    private const val AMAP = "com.autonavi.minimap"
    private const val BAIDU = "com.baidu.BaiduMap"
    private const val TENCENT = "com.tencent.map"

    /** coordType is that of the place: "gcj02" (any case) or "BD09LL". */
    fun navigate(activity: Activity, coordType: String, longitude: Double, latitude: Double, name: String, callback: ICallback? = null) {
        // The first enabled app in this list is used, even if another one is also installed.
        val app = listOf(AMAP, BAIDU, TENCENT).firstOrNull { isPackageEnabled(it, activity.packageManager) }
        if (app == null) {
            callback?.onFail(apiFail("openMapApp", activity.getString(R.string.fin_mop_plugins_msg_no_map_app)))
            return
        }
        // The check ignores case, so "bd09ll" also counts as BD09LL.
        val baidu = coordType.equals("BD09LL", true)
        // AMap and Tencent take GCJ-02 only.
        val gcj = if (baidu) CoordinateTransform().transform(latitude, longitude) else null
        val lat = gcj?.latitude ?: latitude
        val lng = gcj?.longitude ?: longitude
        // The name is percent-encoded so that spaces, '&' and '|' cannot break the query.
        val to = Uri.encode(name)
        val uri = when (app) {
            AMAP -> "amapuri://route/plan/?sourceApplication=${activity.packageName}&dlat=$lat&dlon=$lng&dname=$to&dev=0&t=0"
            // Baidu receives the original coordinates and is told their type, so it does the
            // converting itself.
            BAIDU -> "baidumap://map/direction?destination=name:$to|latlng:$latitude,$longitude" +
                "&coord_type=${if (baidu) "bd09ll" else "gcj02"}&mode=driving&src=${activity.packageName}"
            else -> "qqmap://map/routeplan?type=drive&to=$to&tocoord=$lat,$lng&referer=${activity.packageName}"
        }
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app))
        // Success is reported once the intent has been started, not when a route is found.
        callback?.onSuccess(null)
    }
}
