/*
 * Builds and updates Baidu map markers from the plugin's Marker model. addMarker fills
 * MarkerOptions, picks an icon (a rendered custom view, a network image, a local file or the
 * bundled drawable), adds the overlay and may open its callout at once. Network images arrive
 * through BaiduIconLoadCallback, which posts ScaledIconTask or FallbackIconTask to the UI thread.
 * Those tasks reach the added marker through a lambda that reads a variable assigned only after
 * addOverlay returns. Refresh closures re-render a view only while the marker still shows the icon
 * or InfoWindow they captured.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import android.webkit.URLUtil
import android.widget.FrameLayout
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Marker as BaiduMarker
import com.baidu.mapapi.model.LatLng
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.captureView
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.syvonix.mop.plugins.maps.util.onePixelBitmap
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.event.MapEventReporter
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.map.util.getModelMarker
import com.syvonix.mop.plugins.maps.map.model.Marker
import java.io.File

/**
 * Requires an attached fragment, since a null context throws at the first line; returns the marker
 * just added to the map.
 */
fun addMarker(
    fragment: BaiduMapFragment,
    marker: Marker,
    markerOptions: MarkerOptions? = null
): BaiduMarker {
    val context = fragment.context!!
    var options = markerOptions ?: MarkerOptions()
    // A position already set on caller-supplied options is kept; only a missing one is filled from
    // the model.
    if (options.position == null) {
        options.position(LatLng(marker.latitude, marker.longitude))
    }
    // Alpha defaults to 1 and zIndex is truncated to an Int defaulting to 0; the one-pixel icon
    // remains if a network load is still pending or a custom view comes back null.
    options.alpha(marker.alpha ?: 1.0f)
        .rotate(MarkerUtils.toAngle(marker.rotate))
        .icon(BitmapDescriptorFactory.fromBitmap(onePixelBitmap)) // 先设置默认图标
        .zIndex(marker.zIndex?.toInt() ?: 0)
    marker.anchor?.let {
        options.anchor(it.x, it.y)
    }
    // Stays null until addOverlay returns; the lambda handed to the load callback reads it when
    // the callback runs, so an earlier callback only updates options.
    var baiduMarker: BaiduMarker? = null
    val hasCustomView = MarkerUtils.hasCustomView(marker)
    if (!hasCustomView) {
        val densityDpi = context.resources.displayMetrics.densityDpi
        val iconPath = marker.iconPath
        if (URLUtil.isNetworkUrl(iconPath)) {
            ImageLoader.get(context)
                .load(iconPath, BaiduIconLoadCallback(fragment, densityDpi, options, marker, { baiduMarker }))
        } else {
            // A null or empty path skips lookup and falls through to the bundled drawable.
            val targetIconPath = if (iconPath == null || iconPath.isEmpty()) {
                null
            } else {
                fragment.host?.appConfig?.getLocalFileAbsolutePath(context, iconPath)
            }
            val icon = if (targetIconPath != null && targetIconPath.isNotEmpty() &&
                File(targetIconPath).exists()
            ) {
                val opts = BitmapFactory.Options()
                // Local icons are decoded as if drawn at 480 dpi, so a 96px file on a 240 dpi
                // screen decodes to 48px.
                opts.inDensity = 480
                opts.inTargetDensity = densityDpi
                BitmapFactory.decodeFile(targetIconPath, opts)
            } else {
                null
            }
            // A missing file or an undecodable image (decodeFile returns null) both fall back to
            // the bundled drawable.
            val bitmap = icon ?: BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            applyScaledIcon(context, options, bitmap, marker, null)
        }
    } else {
        var icon: BitmapDescriptor? = null
        // Re-renders only while the marker still shows the icon captured here, so a newer icon is
        // not overwritten; a null view here throws.
        val refreshContent = fun() {
            baiduMarker?.let { added ->
                if (added.icon == icon) {
                    // 立即刷新
                    val view = CalloutViewFactory.createView(context, fragment.host, fragment, marker)!!
                    added.setIcon(BitmapDescriptorFactory.fromBitmap(captureView(view)))
                }
            }
        }
        val view = CalloutViewFactory.createView(
            context, fragment.host, fragment, marker, false, refreshContent)
        if (view != null) {
            icon = BitmapDescriptorFactory.fromBitmap(captureView(view))
            options.icon(icon)
        }
    }
    // addOverlay returns a general Overlay, cast back to a Marker.
    val objectMarker = fragment.baiduMap.addOverlay(options) as BaiduMarker
    baiduMarker = objectMarker
    val extraInfo = Bundle()
    // The model travels with the overlay under the "marker" key.
    extraInfo.putParcelable("marker", marker)
    objectMarker.extraInfo = extraInfo
    if (!hasCustomView) {
        // customCallout is checked last, so its display setting wins; any value other than
        // "ALWAYS" leaves the callout hidden.
        var showAlways = false
        marker.callout?.display?.let {
            showAlways = it == "ALWAYS"
        }
        marker.customCallout?.display?.let {
            showAlways = it == "ALWAYS"
        }
        if (showAlways) {
            showCallout(fragment, fragment.mapParams.mapId, marker, objectMarker)
        }
    }
    return objectMarker
}

/**
 * Does nothing unless the model has a title, callout or customCallout.
 */
fun showCallout(fragment: BaiduMapFragment, mapId: String, marker: Marker, addedMarker: BaiduMarker) {
    if (marker.title != null || marker.customCallout != null || marker.callout != null) {
        val context = fragment.context!!
        var calloutAnchorYPx = 0
        marker.callout?.let {
            calloutAnchorYPx = context.dip(it.anchorY)
        }
        // As with display, customCallout's anchorY overrides callout's.
        marker.customCallout?.let {
            calloutAnchorYPx = context.dip(it.anchorY)
        }
        // Example: icon height 100px with anchorY 0.5 gives yOffset 50; with calloutAnchorYPx 20
        // the window offset is -100 + 20 + 50 = -30.
        val height = addedMarker.icon.bitmap.height
        val yOffset = (height * (1f - addedMarker.anchorY)).toInt()
        val offsetYPx = -height + calloutAnchorYPx + yOffset
        var info: InfoWindow? = null
        val refreshContent = fun() {
            // Refreshes only if the window still shown is the one created below.
            addedMarker.infoWindow?.takeIf { it == info }?.let {
                // 立即刷新
                val bitmapDescriptor = BitmapDescriptorFactory.fromView(
                    CalloutViewFactory.createView(context, fragment.host, fragment, marker))
                if (bitmapDescriptor != null) {
                    it.setBitmapDescriptor(bitmapDescriptor)
                }
            }
        }
        var bitmapDescriptor = BitmapDescriptorFactory.fromView(
            CalloutViewFactory.createView(context, fragment.host, fragment, marker) { refreshContent() })
        // A customCallout whose view yields no descriptor still gets a 1x1 empty window, so the
        // callout and its tap listener remain.
        val customCalloutWithoutView = marker.customCallout != null && (bitmapDescriptor == null)
        if (customCalloutWithoutView) {
            val view = FrameLayout(context)
            view.minimumWidth = 1
            view.minimumHeight = 1
            bitmapDescriptor = BitmapDescriptorFactory.fromView(view)
        }
        if (bitmapDescriptor != null) {
            info = InfoWindow(bitmapDescriptor,
                    LatLng(marker.latitude, marker.longitude),
                    offsetYPx,
                    object : InfoWindow.OnInfoWindowClickListener {
                        override fun onInfoWindowClick() {
                            // Sends the id read back from the added marker, or null if none is
                            // found.
                            MapEventReporter.notifyOnCalloutTap(fragment.host, mapId, addedMarker.getModelMarker()?.id)
                        }
                    })
            addedMarker.showInfoWindow(info)
        }
    }
}

/**
 * Replaces an existing marker's icon with its rendered custom view; leaves it unchanged when no
 * view is produced.
 */
fun refreshMarkerIcon(fragment: BaiduMapFragment, model: Marker, marker: BaiduMarker) {
    val context = fragment.context!!
    var icon: BitmapDescriptor? = null
    val refreshContent = fun() {
        if (marker.icon == icon) {
            // 立即刷新
            val view = CalloutViewFactory.createView(context, fragment.host, fragment, model)!!
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(captureView(view)))
        }
    }
    val view = CalloutViewFactory.createView(
        context, fragment.host, fragment, model, false, refreshContent)
    if (view != null) {
        icon = BitmapDescriptorFactory.fromBitmap(captureView(view))
        marker.setIcon(icon)
    }
}

/**
 * Scales to the model's width and height, converted by dip, only when both are positive and differ
 * from the bitmap; with a null marker only options change.
 */
private fun applyScaledIcon(
    context: Context,
    options: MarkerOptions,
    bitmap: Bitmap,
    model: Marker,
    marker: BaiduMarker?
) {
    val icon = BitmapDescriptorFactory.fromBitmap(bitmap)
    val targetIcon = if ((model.width ?: 0f) > 0f && (model.height ?: 0f) > 0f) {
        val targetWidth = context.dip(model.width!!)
        val targetHeight = context.dip(model.height!!)
        if (targetWidth != bitmap.width || targetHeight != bitmap.height) {
            val targetBmp = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
            BitmapDescriptorFactory.fromBitmap(targetBmp)
        } else {
            icon
        }
    } else {
        icon
    }
    options.icon(targetIcon)
    // options.icon returns the descriptor just set, so the marker and options share it.
    marker?.setIcon(options.icon)
}

/**
 * Runs on the UI thread after a network icon loads successfully.
 */
private class ScaledIconTask(
    private val callback: BaiduIconLoadCallback,
    private val bitmap: Bitmap,
    private val activity: FragmentActivity
) : Runnable {

    override fun run() {
        // 网络图标按 480dpi 换算到当前屏幕密度
        val scale = callback.densityDpi / 480f
        val sampleWidth = bitmap.width
        val sampleHeight = bitmap.height
        val targetWidth = (sampleWidth * scale).toInt()
        val targetHeight = (sampleHeight * scale).toInt()

        val targetBmp = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
        applyScaledIcon(activity, callback.options, targetBmp, callback.marker, callback.baiduMarker.invoke())
    }
}

private class FallbackIconTask(
    private val callback: BaiduIconLoadCallback,
    private val activity: FragmentActivity
) : Runnable {

    override fun run() {
        // Used when the network load fails: the bundled drawable goes through the same sizing
        // path.
        val bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.fin_mop_plugins_map_marker)
        applyScaledIcon(activity, callback.options, bitmap, callback.marker, callback.baiduMarker.invoke())
    }
}

/**
 * Carries the options and marker accessor from addMarker to the UI-thread tasks.
 */
private class BaiduIconLoadCallback(
    val fragment: BaiduMapFragment,
    val densityDpi: Int,
    val options: MarkerOptions,
    val marker: Marker,
    val baiduMarker: () -> BaiduMarker?
) : BitmapCallback {

    override fun onLoadSuccess(bitmap: Bitmap) {
        // A result arriving after the fragment has lost its activity is dropped without updating
        // the marker.
        fragment.activity?.let { activity ->
            activity.runOnUiThread(ScaledIconTask(this, bitmap, activity))
        }
    }

    override fun onLoadFailure() {
        fragment.activity?.let { activity ->
            activity.runOnUiThread(FallbackIconTask(this, activity))
        }
    }
}
