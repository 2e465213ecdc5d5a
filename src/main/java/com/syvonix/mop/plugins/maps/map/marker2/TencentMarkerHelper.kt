/*
 * Builds and updates Tencent map markers from the plugin's Marker model. Each icon comes from a
 * network URL, a local file, the bundled default drawable or a rendered custom view. addMarker and
 * syncMarker copy alpha, rotation and anchor onto options or a live marker, then hand off to
 * loadIcon. loadIcon applies the bitmap at once or defers it through TencentIconLoadCallback.
 * Icons are written into the MarkerOptions and also into the live marker whenever the supplier
 * yields one, so whichever exists at that moment gets the result.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.control.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.util.captureView
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.syvonix.mop.plugins.maps.util.onePixelBitmap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.Marker as TencentMarker
import java.io.File

internal fun syncMarker(
    fragment: TencentMapFragment,
    marker: Marker,
    clusterMarker: TencentMarker
) {
    clusterMarker.tag = marker
    // Alpha is clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0. A missing alpha means fully
    // opaque.
    val alpha = (marker.alpha ?: 1f).coerceAtLeast(0f).coerceAtMost(1f)
    clusterMarker.alpha = alpha
    clusterMarker.rotation = marker.rotate
    val anchor = marker.anchor
    if (anchor != null) {
        clusterMarker.setAnchor(anchor.x, anchor.y)
    } else {
        // Without an anchor, the icon's bottom centre sits on the coordinate.
        clusterMarker.setAnchor(0.5f, 1f)
    }
    val options = clusterMarker.options
    // The supplier returns the marker that already exists, so both immediate and deferred loads
    // update it directly.
    loadIcon(fragment, marker, options) { clusterMarker }
    showCalloutIfAlways(marker, clusterMarker)
}

internal fun addMarker(
    fragment: TencentMapFragment,
    marker: Marker,
    options: MarkerOptions? = null
): TencentMarker {
    // Caller options are reused when given, and the model's position is filled in only if those
    // options lack one.
    val opts = options ?: MarkerOptions(TencentLatLng(marker.latitude, marker.longitude))
    if (opts.position == null) {
        opts.position(TencentLatLng(marker.latitude, marker.longitude))
    }
    val alpha = (marker.alpha ?: 1f).coerceAtLeast(0f).coerceAtMost(1f)
    // A one-pixel placeholder icon lets the marker be added before the real icon is ready.
    opts.alpha(alpha)
        .rotation(marker.rotate)
        .icon(BitmapDescriptorFactory.fromBitmap(onePixelBitmap))
        .zIndex(marker.zIndex ?: 0f)
    marker.anchor?.let { anchor ->
        opts.anchor(anchor.x, anchor.y) ?: opts.anchor(0.5f, 1f)
    } ?: opts.anchor(0.5f, 1f)

    // The supplier captures this variable, which is still null while loadIcon's immediate branches
    // run. Those branches therefore only write the icon into opts before addMarker. Callbacks that
    // run after addMarker returns read the assigned marker.
    var tencentMarker: TencentMarker? = null
    loadIcon(fragment, marker, opts) { tencentMarker }
    val m = fragment.map.addMarker(opts)
    tencentMarker = m
    m.tag = marker
    showCalloutIfAlways(marker, m)
    return m
}

private fun loadIcon(
    fragment: TencentMapFragment,
    marker: Marker,
    options: MarkerOptions,
    tencentMarkerSupplier: () -> TencentMarker?
) {
    val context = fragment.context
    if (!MarkerUtils.hasCustomView(marker)) {
        // densityDpi drives the 480-dpi scaling both in the download callback and in the local
        // file decode.
        val dpi = context.resources.displayMetrics.densityDpi
        val iconPath = marker.iconPath
        // Only http and https URLs are downloaded; any other value is resolved as a local app file
        // path.
        if (URLUtil.isNetworkUrl(iconPath)) {
            ImageLoader.get(context).load(
                iconPath,
                TencentIconLoadCallback(fragment, dpi, tencentMarkerSupplier, options, marker)
            )
        } else {
            val path = if (iconPath != null && iconPath.isNotEmpty()) {
                fragment.host?.appConfig?.getLocalFileAbsolutePath(context, iconPath)
            } else {
                null
            }
            // The bundled drawable is used when the path is empty, cannot be resolved or does not
            // exist on disk. The trailing elvis uses it again if decodeFile returns null.
            val localBitmap = if (path.isNullOrEmpty() || !File(path).exists()) {
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.fin_mop_plugins_map_marker
                )
            } else {
                BitmapFactory.decodeFile(
                    path,
                    BitmapFactory.Options().apply {
                        // These densities make the decoder scale the file. For example, a
                        // 144px-wide image on a 320 dpi screen decodes to 96px.
                        inDensity = 480
                        inTargetDensity = dpi
                    }
                )
            } ?: BitmapFactory.decodeResource(
                context.resources,
                R.drawable.fin_mop_plugins_map_marker
            )
            val tencentMarker = tencentMarkerSupplier()
            applyIcon(context, options, localBitmap, marker, tencentMarker)
            applyCallout(context, options, marker, tencentMarker)
        }
    } else {
        // This holds the descriptor applied below, so the update callback can tell whether another
        // icon has replaced it since.
        var cachedIcon: BitmapDescriptor? = null
        // When the view reports an update, re-render it only if the marker still shows the icon set here
        val iconView = CalloutViewFactory.createView(context, fragment.host, fragment, marker, false) {
            tencentMarkerSupplier()?.let { tencentMarker ->
                if (tencentMarker.options.icon == cachedIcon) {
                    val calloutView = CalloutViewFactory.createView(context, fragment.host, fragment, marker)
                    val bitmap = captureView(calloutView!!)
                    tencentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
                }
            }
        }
        if (iconView != null) {
            // The view is rasterised once here and also stored in options, so a marker added
            // afterwards starts with it.
            cachedIcon = BitmapDescriptorFactory.fromBitmap(captureView(iconView))
            options.icon(cachedIcon)
            tencentMarkerSupplier()?.setIcon(cachedIcon)
        }
    }
}

internal fun applyIcon(
    context: Context,
    options: MarkerOptions,
    bitmap: Bitmap,
    marker: Marker,
    tencentMarker: TencentMarker?
): Bitmap {
    var descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
    // Resizing applies only when both width and height are positive. The dp values are converted
    // with dip, and the bitmap is rescaled only if its pixel size differs from the target.
    if (marker.width?.let { w -> w > 0f } == true && marker.height?.let { h -> h > 0f } == true) {
        val width = context.dip(marker.width!!)
        val height = context.dip(marker.height!!)
        var shownBitmap = bitmap
        if (width != bitmap.width || height != bitmap.height) {
            shownBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            descriptor = BitmapDescriptorFactory.fromBitmap(shownBitmap)
        }
        options.icon(descriptor)
        tencentMarker?.setIcon(descriptor)
        // This returns the bitmap actually shown, which is the scaled copy when a resize happened.
        return shownBitmap
    }
    options.icon(descriptor)
    tencentMarker?.setIcon(descriptor)
    return bitmap
}

internal fun applyCallout(
    context: Context,
    options: MarkerOptions,
    marker: Marker,
    tencentMarker: TencentMarker?
) {
    // Offsets default to 0,0. When both callout and customCallout exist, the customCallout anchor
    // wins because it is read second.
    var offsetX = 0
    var offsetY = 0
    marker.callout?.let {
        offsetX = context.dip(it.anchorX)
        offsetY = context.dip(it.anchorY)
    }
    marker.customCallout?.let {
        offsetX = context.dip(it.anchorX)
        offsetY = context.dip(it.anchorY)
    }
    options.infoWindowOffset(offsetX, offsetY)
    tencentMarker?.setInfoWindowOffset(offsetX, offsetY)
}

private fun showCalloutIfAlways(marker: Marker, tencentMarker: TencentMarker) {
    // Markers drawn from a custom view never open the info window here.
    if (!MarkerUtils.hasCustomView(marker)) {
        var show = false
        marker.callout?.let {
            it.display?.let { display -> show = display == "ALWAYS" }
        }
        // The customCallout is checked last, so its display decides. A null display leaves the
        // earlier result in place.
        marker.customCallout?.let {
            it.display?.let { display -> show = display == "ALWAYS" }
        }
        if (show) {
            tencentMarker.showInfoWindow()
        }
    }
}

/**
 * This re-renders a custom-view icon onto an existing marker with the same compare-then-replace
 * guard as loadIcon. If createView returns null, the icon stays unchanged.
 */
internal fun refreshMarkerIcon(fragment: TencentMapFragment, model: Marker, marker: TencentMarker) {
    val context = fragment.context
    var descriptor: BitmapDescriptor? = null
    val iconView = CalloutViewFactory.createView(context, fragment.host, fragment, model, false) {
        // The re-render is skipped once the marker's icon no longer equals the descriptor set
        // below.
        if (marker.options.icon == descriptor) {
            val calloutView = CalloutViewFactory.createView(context, fragment.host, fragment, model)
            val bitmap = captureView(calloutView!!)
            val newDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
            marker.setIcon(newDescriptor)
        }
    }
    iconView?.let {
        descriptor = BitmapDescriptorFactory.fromBitmap(captureView(it))
        marker.setIcon(descriptor)
    }
}
