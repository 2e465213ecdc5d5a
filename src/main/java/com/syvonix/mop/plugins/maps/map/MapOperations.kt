package com.syvonix.mop.plugins.maps.map

import android.graphics.Bitmap
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker

/**
 * 地图能力抽象
 */
interface MapOperations {

    /**
     * 获取地图中心点对应的地理坐标
     */
    fun getCenter(coordinateType: String?, callback: ICallback)

    /**
     * 用设备上的地图 App 打开到目的地的路线
     */
    fun openMapApp(longitude: Double, latitude: Double, destination: String, callback: ICallback)

    /**
     * 设置地图当前中心点偏移
     */
    fun setCenterOffset(offset: Array<Double>, callback: ICallback)

    /**
     * 获取地图倾斜角
     */
    fun getSkew(callback: ICallback)

    /**
     * 放置marker
     */
    fun addMarkers(markers: List<Marker?>, clear: Boolean, callback: ICallback)

    /**
     * 删除marker
     */
    fun removeMarkers(markerIds: Array<Long>, callback: ICallback)

    /**
     * 平移marker，带动画
     */
    fun translateMarker(markerId: Long?, destination: LatLng, autoRotate: Boolean, rotate: Double, moveWithRotate: Boolean, duration: Int, callback: ICallback)

    /**
     * 沿指定路径移动marker，用于轨迹回放
     */
    fun moveAlong(markerId: Long?, path: List<LatLng>, autoRotate: Boolean, duration: Int, callback: ICallback)

    /**
     * 初始化点聚合的配置
     */
    fun initMarkerCluster(enableDefaultStyle: Boolean, zoomOnClick: Boolean, gridSize: Int, callback: ICallback)

    /**
     * 设置我的位置的图标
     */
    fun setMyLocationIcon(bitmap: Bitmap)

    /**
     * 地图可视区域的经纬度范围
     */
    fun getRegion(callback: ICallback)

    /**
     * 地图旋转角度
     */
    fun getRotation(callback: ICallback)

    /**
     * 地图缩放大小
     */
    fun getZoom(callback: ICallback)

    /**
     * 屏幕坐标 (x, y) 对应的经纬度，默认为地图可视区域左上角
     */
    fun fromScreenLocation(callback: ICallback, x: Int = 0, y: Int = 0)

    /**
     * 经纬度对应的屏幕坐标，默认为地图可视区域右下角（即地图大小像素值）
     */
    fun toScreenLocation(callback: ICallback, point: LatLng? = null)

    /**
     * 将地图中心移动到当前定位点，需要配合location使用;若经纬度都不填则移动到自身位置
     */
    fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback)

    /**
     * 批量调整缩放级别
     */
    fun includePoints(points: List<LatLng>, padding: Array<Int>? = null /* top, right, bottom, left */, callback: ICallback? = null)

    /**
     * 设置定位点图标
     */
    fun setLocMarkerIcon(host: Host, iconPath: String, callback: ICallback)
}
