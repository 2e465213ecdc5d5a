/*
 * Builds AMap markers from Marker models and keeps their icons and info-window offsets in step.
 * addMarker fills MarkerOptions with a one-pixel placeholder icon and then takes the icon from one
 * of three sources: a network load finished later by AMapIconLoadCallback, a local file or bundled
 * drawable, or a rendered custom view. applyMarkerIcon must run before applyCalloutOffset, because
 * the offset reads the icon's size. refreshMarkerIcon re-renders a custom-view icon on a marker
 * that already exists.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.captureView
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.syvonix.mop.plugins.maps.util.onePixelBitmap
import com.syvonix.mop.plugins.maps.map.fragment.AMapFragment
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.map.model.Marker
import java.io.File
import kotlin.jvm.internal.Ref

internal fun applyMarkerIcon(
    context: Context,
    options: MarkerOptions,
    bitmap: Bitmap,
    marker: Marker
) {
    scaleMarkerIcon(context, options, bitmap, marker)
}

/**
 * Resizes only when the model gives both a width and a height above zero. It converts them through
 * context.dip and skips scaling when the result already equals the bitmap's pixel size.
 */
private inline fun scaleMarkerIcon(
        context: Context,
        options: MarkerOptions,
        bitmap: Bitmap,
        marker: Marker
) {
    var descriptor: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
    // A null or zero dimension keeps the bitmap as decoded; for example, width 30 with height null
    // is not scaled.
    if ((marker.width ?: 0F) > 0F && (marker.height ?: 0F) > 0F) {
        val newWidth = context.dip(marker.width!!)
        val newHeight = context.dip(marker.height!!)
        if (newWidth != bitmap.width || newHeight != bitmap.height) {
            val newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            descriptor = BitmapDescriptorFactory.fromBitmap(newBitmap)
        }
    }
    options.icon(descriptor)
}

internal fun applyCalloutOffset(context: Context, options: MarkerOptions, marker: Marker) {
    computeCalloutOffset(context, options, marker)
}

/**
 * customCallout is applied second, so its anchor wins when both callouts are present.
 */
private inline fun computeCalloutOffset(context: Context, options: MarkerOptions, marker: Marker) {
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
    // This centres the window on the icon's anchor. With anchorU 0.5 nothing is added, but anchorU
    // 0 on a 40px-wide icon adds 20. With anchorV 1 nothing is added, while anchorV 0.5 on a
    // 60px-tall icon adds 30.
    offsetX += (options.icon.width * (0.5f - options.anchorU)).toInt()
    offsetY += (options.icon.height * (1 - options.anchorV)).toInt()

    options.setInfoWindowOffset(offsetX, offsetY)
}

/**
 * Returns the added marker at once; a network icon replaces the placeholder later, through the
 * callback.
 */
internal fun addMarker(
    fragment: AMapFragment,
    marker: Marker,
    markerOptions: MarkerOptions? = null
): com.amap.api.maps.model.Marker {
    val context = fragment.context
    // Shared with the icon load callback, which may finish after the marker has been added.
    val addedRef = Ref.ObjectRef<com.amap.api.maps.model.Marker?>()
    // Held in a ref so the asynchronous icon callback edits this same options instance.
    val optionsRef = Ref.ObjectRef<MarkerOptions>()
    optionsRef.element = markerOptions ?: MarkerOptions()
    val options = optionsRef.element
    // A position already set by the caller is kept; the model's coordinates fill it only when it
    // is missing.
    if (options.position == null) {
        options.position(LatLng(marker.latitude, marker.longitude))
    }
    // The one-pixel placeholder icon lets the marker be added before a real icon is ready.
    options
            .alpha(marker.alpha ?: 1F)
            .rotateAngle(MarkerUtils.toAngle(marker.rotate))
            .icon(BitmapDescriptorFactory.fromBitmap(onePixelBitmap))
            .zIndex(marker.zIndex ?: 0F)
    marker.anchor?.let {
        options.anchor(it.x, it.y)
    }

    val hasCustomView = MarkerUtils.hasCustomView(marker)
    if (!hasCustomView) {
        val densityDpi = context.resources.displayMetrics.densityDpi
        val iconPath = marker.iconPath
        // For network icons the scaling and callout offset run later in the load runnables, not
        // here.
        if (URLUtil.isNetworkUrl(iconPath)) {
            ImageLoader.get(context)
                .load(
                    iconPath,
                    AMapIconLoadCallback(fragment, densityDpi, optionsRef, marker, addedRef)
                )
        } else {
            val filePath = if (!iconPath.isNullOrEmpty()) {
                // Without a host or appConfig the path is null, and the default drawable is used.
                fragment.host?.appConfig?.getLocalFileAbsolutePath(context, iconPath)
            } else {
                null
            }
            var bitmap = if (!filePath.isNullOrEmpty() && File(filePath).exists()) {
                BitmapFactory.decodeFile(
                    filePath,
                    BitmapFactory.Options().apply {
                        // The file is decoded as if it were 480 dpi and scaled to the device. For
                        // example, a 96px image on a 240 dpi device decodes to 48px, the same
                        // ratio that LoadSuccessRunnable uses for downloads.
                        inDensity = 480
                        inTargetDensity = densityDpi
                    }
                )
            } else {
                BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            }
            // A file that exists but cannot be decoded also falls back to the bundled marker
            // drawable.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            }
            applyMarkerIcon(context, options, bitmap, marker)
            applyCalloutOffset(context, options, marker)
        }
    } else {
        // The lambda reads this variable. When the lambda is invoked, it re-renders only if the
        // added marker still shows this descriptor, so a newer icon is not overwritten. Nothing
        // happens while addedRef is still null.
        var iconDescriptor: BitmapDescriptor? = null
        val view = CalloutViewFactory.createView(
            context,
            fragment.host,
            fragment,
            marker,
            false,
            {
                addedRef.element?.let {
                    if (it.icons.contains(iconDescriptor)) {
                        val view = CalloutViewFactory.createView(context, fragment.host, fragment, marker)!!
                        it.setIcon(BitmapDescriptorFactory.fromBitmap(captureView(view)))
                    }
                }
            }
        )
        // If no view is created, the marker keeps the one-pixel placeholder.
        if (view != null) {
            iconDescriptor = BitmapDescriptorFactory.fromBitmap(captureView(view))
            options.icon(iconDescriptor)
        }
    }

    val addedMarker = fragment.map.addMarker(options)
    // Set after adding, so load runnables that finish later push their options to this live
    // marker.
    addedRef.element = addedMarker
    addedMarker.setObject(marker)
    // Only markers without a custom view auto-open their info window, and customCallout's display
    // value overrides callout's. The call is posted to the fragment view, so nothing is shown when
    // that view is null.
    if (!hasCustomView) {
        var showAlways = false
        marker.callout?.display?.let {
            showAlways = it == "ALWAYS"
        }
        marker.customCallout?.display?.let {
            showAlways = it == "ALWAYS"
        }
        if (showAlways) {
            fragment.view?.post {
                addedMarker.showInfoWindow()
            }
        }
    }
    return addedMarker
}

/**
 * Uses the same render-and-capture steps as the custom-view branch of addMarker, but sets the icon
 * on an existing marker. A null view leaves its current icon unchanged.
 */
internal fun refreshMarkerIcon(
    fragment: AMapFragment,
    model: Marker,
    marker: com.amap.api.maps.model.Marker
) {
    val context = fragment.context
    var iconDescriptor: BitmapDescriptor? = null
    val view = CalloutViewFactory.createView(
        context,
        fragment.host,
        fragment,
        model,
        false,
        {
            if (marker.icons.contains(iconDescriptor)) {
                val view = CalloutViewFactory.createView(context, fragment.host, fragment, model)!!
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(captureView(view)))
            }
        }
    )
    if (view != null) {
        iconDescriptor = BitmapDescriptorFactory.fromBitmap(captureView(view))
        marker.setIcon(iconDescriptor)
    }
}
