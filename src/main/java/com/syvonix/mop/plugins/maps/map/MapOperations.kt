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
     * 将经纬度转换为相对于地图 View 左上角的坐标（单位：px）
     */
    fun convertCoordinate(longitude: Double, latitude: Double, type: String, callback: ICallback)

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
    fun addMarkers(markers: List<Marker?>, clearExisting: Boolean, callback: ICallback)

    /**
     * 删除marker
     */
    fun removeOverlays(ids: Array<Long>, callback: ICallback)

    /**
     * 放置圆形覆盖物
     */
    fun addCircle(id: Long?, center: LatLng, clearExisting: Boolean, radius: Double, ordinal: Boolean, color_argb: Int, callback: ICallback)

    /**
     * 画轨迹
     */
    fun addPolyline(id: Long?, points: List<LatLng>, clearExisting: Boolean, strokeColor_argb: Int, callback: ICallback)

    /**
     * 自定义地图按钮
     */
    fun updateMapSettings(showMapScale: Boolean, showRotateEnable: Boolean, showMapPOI: Int, callback: ICallback)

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
    fun getTopLeft(callback: ICallback, x: Int = 0, y: Int = 0)

    /**
     * 经纬度对应的屏幕坐标，默认为地图可视区域右下角（即地图大小像素值）
     */
    fun getMapSize(callback: ICallback, point: LatLng? = null)

    /**
     * 将地图中心移动到当前定位点，需要配合location使用;若经纬度都不填则移动到自身位置
     */
    fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback)

    /**
     * 批量调整缩放级别
     */
    fun includePoints(points: List<LatLng>, integers: Array<Int>? = null /* top, right, bottom, left */, callback: ICallback? = null)

    /**
     * 向上层抛消息
     */
    fun dispatchHostEvent(host: Host, event: String, callback: ICallback)
}
