/*
 * Baidu counterpart of the marker managers. It sends only marker clicks to the collection, because
 * no info-window click listener or adapter is set. Removal closes the marker's info window before
 * removing the marker. Creation goes through addOverlay or the shared addMarker helper, and the
 * result is then passed to collect.
 */
package com.syvonix.mop.plugins.maps.map.marker

import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.marker2.addMarker
import com.syvonix.mop.plugins.maps.map.model.Marker as MMarker

class BaiduMarkerManager(private val fragment: BaiduMapFragment) :
    MarkerCollection<Marker, MarkerOptions>() {

    override fun bindMapListeners() {
        fragment.baiduMap.setOnMarkerClickListener { marker -> handleMarkerClick(marker) }
    }

    override fun newCreator(): MarkerCollection<Marker, MarkerOptions>.MarkerCreator {
        return BaiduMarkerCreator()
    }

    override fun removeMarker(marker: Marker) {
        // Hiding first means an info window that is showing does not stay on screen after its
        // marker is gone.
        marker.hideInfoWindow()
        marker.remove()
    }

    inner class BaiduMarkerCreator :
        MarkerCollection<Marker, MarkerOptions>.MarkerCreator() {
        override fun obtainMarker(opts: MarkerOptions, marker: MMarker?): Marker {
            // addOverlay returns a generic overlay; it is cast to Marker as it is collected
            val baiduMarker = if (marker == null) {
                fragment.baiduMap.addOverlay(opts)
            } else {
                addMarker(fragment, marker, opts)
            }
            collect(baiduMarker as Marker)
            // The as cast above smart-casts baiduMarker, which lets it be returned as a Marker.
            return baiduMarker
        }

    }
}
