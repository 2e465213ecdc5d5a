/*
 * Connects the AMap map's click and info-window callbacks to the shared marker collection and
 * provides the AMap way to add and remove markers. bindMapListeners sends marker and info-window
 * clicks to the collection's handlers. It also installs an adapter that builds callout views from
 * the model marker attached to each marker. Creators from newCreator add each marker and pass it
 * to collect before returning it.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.fragment.AMapFragment
import com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory
import com.syvonix.mop.plugins.maps.map.marker2.addMarker
import com.syvonix.mop.plugins.maps.map.util.getModelMarker
import com.syvonix.mop.plugins.maps.map.model.Marker as MMarker

class AMapMarkerManager(
    private val fragment: AMapFragment
) : MarkerCollection<Marker, MarkerOptions>() {

    override fun bindMapListeners() {
        with(fragment.map) {
            setOnInfoWindowClickListener { marker -> handleInfoWindowClick(marker) }
            setOnMarkerClickListener { marker -> handleMarkerClick(marker) }
            setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
                // A non-null view returned here is used as the whole info window, which is why
                // getInfoContents can return null.
                override fun getInfoWindow(marker: Marker): View {
                    val viewContext = fragment.context
                    // Markers without attached data get an empty info window
                    if (marker.`object` == null) {
                        return View(viewContext)
                    }
                    val host = fragment.host
                    return CalloutViewFactory.createView(
                        viewContext,
                        host,
                        fragment,
                        marker.getModelMarker()!!
                    )!!
                }

                override fun getInfoContents(marker: Marker): View? {
                    return null
                }
            })
        }
    }

    override fun newCreator(): MarkerCollection<Marker, MarkerOptions>.MarkerCreator {
        return AMapMarkerCreator()
    }

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    private inner class AMapMarkerCreator : MarkerCollection<Marker, MarkerOptions>.MarkerCreator() {
        override fun obtainMarker(opts: MarkerOptions, marker: MMarker?): Marker {
            // Without a model marker the options go straight to the AMap map. With one, the shared
            // addMarker helper builds the marker from the fragment, the model and the options.
            val amapMarker = if (marker == null) {
                fragment.map.addMarker(opts)
            } else {
                addMarker(fragment, marker, opts)
            }
            collect(amapMarker)
            return amapMarker
        }
    }
}
