package com.syvonix.mop.plugins.maps.map.marker2

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.mop.plugins.maps.map.IMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.util.parseColor
import com.syvonix.mop.plugins.maps.util.dimen.dip

/**
 * The views of a marker's bubble: its callout (or title) as text, or the room for the page's own
 * custom callout, as large as the cover the page gave for it (one px until it has).
 */
internal object CalloutViewFactory {
    /**
     * asCallout: the view is shown as the marker's bubble (false: as the marker itself). onChange
     * is told when the view changes after it is made; these views are whole at once.
     */
    fun createView(
        context: Context,
        host: Host?,
        fragment: IMapFragment,
        marker: Marker,
        asCallout: Boolean = true,
        onChange: (() -> Unit)? = null
    ): View? {
        // A customCallout takes priority over callout and title. The view is an empty frame sized
        // to the page's cover for this marker id, or 1 px each way without one.
        if (marker.customCallout != null) {
            val cover = fragment.customCallouts?.firstOrNull { it.markerId == marker.id }
            return FrameLayout(context).apply {
                minimumWidth = cover?.let { context.dip(it.width) } ?: 1
                minimumHeight = cover?.let { context.dip(it.height) } ?: 1
            }
        }
        val callout = marker.callout
        // Callout content wins over the title. With neither, there is no view and null is
        // returned.
        val text = callout?.content ?: marker.title ?: return null
        return TextView(context).apply {
            this.text = text
            // Text defaults to opaque black.
            setTextColor(parseColor(callout?.color, 0xFF000000))
            // Font size defaults to 12 dp and padding to 4 dp on every side.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, callout?.fontSize ?: 12f)
            val padding = context.dip(callout?.padding ?: 4f)
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                // Color.WHITE is -1 as an Int. The mask keeps its 32-bit ARGB value positive as a
                // Long, matching the black default's form.
                setColor(parseColor(callout?.bgColor, Color.WHITE.toLong() and 0xFFFFFFFF))
                // Only the bubble form gets rounded corners. As the marker's own icon, the
                // background is square.
                cornerRadius = if (asCallout) context.dip(4).toFloat() else 0f
            }
        }
    }
}
