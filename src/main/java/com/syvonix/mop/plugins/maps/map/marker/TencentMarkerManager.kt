/*
 * Connects Tencent map marker and info-window events to the shared marker collection and defines
 * how markers are added and removed. The Tencent info-window click listener has two callbacks, and
 * only the one that receives the marker is forwarded. Unlike the AMap and Google managers, this
 * adapter has no fallback for markers without model data. Creators add markers directly on the map
 * or through the shared addMarker helper, then pass them to collect.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.view.View
import com.syvonix.mop.plugins.maps.map.control.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory
import com.syvonix.mop.plugins.maps.map.marker2.addMarker
import com.syvonix.mop.plugins.maps.map.util.toTencentModelMarker
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.Marker as TencentMarker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions as TencentMarkerOptions
import com.syvonix.mop.plugins.maps.map.model.Marker as MMarker

internal class TencentMarkerManager(private val fragment: TencentMapFragment) :
    MarkerCollection<TencentMarker, TencentMarkerOptions>() {

    override fun bindMapListeners() {
        fragment.map.apply {
            setOnInfoWindowClickListener(object : TencentMap.OnInfoWindowClickListener {
                // Clicks reported only as a size and position within the window are ignored, so
                // they never reach the collection's handlers.
                override fun onInfoWindowClickLocation(width: Int, height: Int, x: Int, y: Int) {

                }

                override fun onInfoWindowClick(marker: TencentMarker) {
                    handleInfoWindowClick(marker)
                }

            })
            setOnMarkerClickListener { marker -> handleMarkerClick(marker) }
            setInfoWindowAdapter(object : TencentMap.InfoWindowAdapter {
                // Every marker is rendered through the callout factory.
                override fun getInfoWindow(marker: TencentMarker): View {
                    val viewContext = fragment.context
                    val host = fragment.host
                    return CalloutViewFactory.createView(
                        viewContext,
                        host,
                        fragment,
                        marker.toTencentModelMarker()!!
                    )!!
                }

                override fun getInfoContents(marker: TencentMarker): View? {
                    return null
                }
            })
        }
    }

    override fun newCreator(): MarkerCollection<TencentMarker, TencentMarkerOptions>.MarkerCreator {
        return TencentMarkerCreator()
    }

    override fun removeMarker(marker: TencentMarker) {
        marker.remove()
    }

    /**
     * An inner class, so obtainMarker can reach the manager's fragment and the collection's
     * collect.
     */
    private inner class TencentMarkerCreator() :
        MarkerCollection<TencentMarker, TencentMarkerOptions>.MarkerCreator() {
        override fun obtainMarker(opts: TencentMarkerOptions, marker: MMarker?): TencentMarker {
            // A null model marker means the options are added to the map as they are. Otherwise
            // the shared helper builds the marker using the fragment and the model.
            val tencentMarker = if (marker == null) {
                fragment.map.addMarker(opts)
            } else {
                addMarker(fragment, marker, opts)
            }
            collect(tencentMarker)
            return tencentMarker
        }
    }
}
