/*
 * Connects Google Maps marker and info-window events to the shared marker collection and defines
 * how markers are added and removed. bindMapListeners sends both kinds of click to the
 * collection's handlers. Its adapter renders a callout only for markers whose model marker can be
 * recovered, and returns an empty view for all others. newCreator hands out creators that add a
 * marker either directly on the GoogleMap or through the fragment, then pass it to collect.
 */
package com.syvonix.mop.plugins.maps.map.marker

import android.view.View
import com.syvonix.mop.plugins.maps.map.fragment2.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory
import com.syvonix.mop.plugins.maps.map.util.toGoogleModelMarker
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker as GoogleMarker
import com.google.android.gms.maps.model.MarkerOptions as GoogleMarkerOptions
import com.syvonix.mop.plugins.maps.map.model.Marker as MMarker

class GoogleMarkerManager(private val fragment: GoogleMapFragment) :
    MarkerCollection<GoogleMarker, GoogleMarkerOptions>() {

    override fun bindMapListeners() {
        // Uses the map the fragment returns at call time, so the binding should happen once that
        // map is available.
        with(fragment.getGoogleMap()) {
            setOnInfoWindowClickListener { marker -> handleInfoWindowClick(marker) }
            setOnMarkerClickListener { marker -> handleMarkerClick(marker) }
            setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                override fun getInfoWindow(marker: GoogleMarker): View {
                    val viewContext = fragment.context
                    // Markers without attached data get an empty info window, as on AMap.
                    val model = marker.toGoogleModelMarker() ?: return View(viewContext)
                    val host = fragment.host
                    // The non-null assertion throws if the factory builds no callout view for a
                    // model marker.
                    return CalloutViewFactory.createView(
                        viewContext,
                        host,
                        fragment,
                        model
                    )!!
                }

                // The full custom window comes from getInfoWindow, so no separate contents view is
                // supplied.
                override fun getInfoContents(marker: GoogleMarker): View? {
                    return null
                }
            })
        }
    }

    override fun newCreator(): MarkerCollection<GoogleMarker, GoogleMarkerOptions>.MarkerCreator {
        return GoogleMarkerCreator()
    }

    override fun removeMarker(marker: GoogleMarker) {
        marker.remove()
    }

    private inner class GoogleMarkerCreator :
        MarkerCollection<GoogleMarker, GoogleMarkerOptions>.MarkerCreator() {
        /**
         * Each marker is collected before it is returned, whichever branch created it.
         */
        override fun obtainMarker(opts: GoogleMarkerOptions, marker: MMarker?): GoogleMarker {
            val googleMarker = if (marker == null) {
                fragment.getGoogleMap().addMarker(opts)
            } else {
                // With a model marker the fragment's addMarker produces the returned marker
                // rather than the map adding one directly.
                fragment.addMarker(marker, opts)
            }
            collect(googleMarker)
            return googleMarker
        }

    }
}
