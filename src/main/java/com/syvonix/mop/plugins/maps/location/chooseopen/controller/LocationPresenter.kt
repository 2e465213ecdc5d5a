/*
 * Shows one location on a map screen: it reads a LocationInfo from the launching intent, fills the
 * name and address labels, drops a marker, centers the camera and wires the navigation button. All
 * of this runs in onMapFragmentBound, which looks up views by id in the layout from getLayoutId.
 * The map is moved up by half the bottom bar's height once the first layout pass gives that bar a
 * real height.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationMapView
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.LocationAMapFragment
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import com.syvonix.mop.plugins.maps.map.util.RouteNavigator

class LocationPresenter(appId: String, sdk: String) : AbsController(appId, sdk) {

    override fun handleBackPressed(): Boolean {
        return false
    }

    override fun onLocationSelected(location: LatLng) {

    }

    override fun getLayoutId(): Int {
        return R.layout.fin_mop_plugins_activity_location_view
    }

    override fun onMapFragmentBound(mapFragment: LocationMapView<*>) {
        super.onMapFragmentBound(mapFragment)
        // Reading the lazy property here resolves the intent extra once, before any of the view
        // setup below.
        val info = locationInfo
        withActivity {
            findViewById<FrameLayout>(R.id.mapLayout).viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // For example, a 200 px bottom bar moves the map up 100 px and sets
                            // the logo bottom margin to 100 px.
                            findViewById<FrameLayout>(R.id.mapLayout).translationY = -findViewById<LinearLayout>(R.id.bottomBar).height / 2f
                            // The listener removes itself, so the shift is applied only once, on
                            // the first layout pass, when the bar height is a laid-out value.
                            findViewById<FrameLayout>(R.id.mapLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                            mapFragment.setLogoBottomMargin(findViewById<LinearLayout>(R.id.bottomBar).height / 2)
                        }
                    })
            // When the name is null or empty, the label shows a string resource instead, and the
            // address then becomes the navigation label below.
            if (info.name.isNullOrEmpty()) {
                findViewById<TextView>(R.id.nameTv).setText(R.string.fin_mop_plugins_location2)
            } else {
                findViewById<TextView>(R.id.nameTv).text = info.name
            }
            if (info.address.isNullOrEmpty()) {
                findViewById<TextView>(R.id.addressTv).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.addressTv).text = info.address
            }
            mapFragment.addMarkerAt(info.latitude, info.longitude)
            var coordType = "gcj02"
            // The map SDK classes may be missing at runtime
            try {
                if (mapFragment is LocationAMapFragment) {
                    // Only the AMap path reads the configured coordinate type;
                    // other map views keep "gcj02" for navigation.
                    coordType = InitializerUtils.getCoordType(this)
                }
            } catch (e: NoClassDefFoundError) {
            }
            // The navigation label is the name, else the address, else an empty string; coordType
            // is read when the button is clicked.
            findViewById<ImageView>(R.id.navigationIv).setOnClickListener { _ ->
                RouteNavigator.navigate(this, coordType, info.longitude, info.latitude, if (info.name.isNullOrEmpty()) info.address
                        ?: "" else info.name)
            }
            // A null zoom falls back to level 16.
            mapFragment.moveCamera(info.latitude, info.longitude, info.zoom ?: 16f)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The "location_info" extra must be present: if it is absent, the !! throws on first access.
     */
    private val locationInfo: LocationInfo by lazy {
        withActivity { intent.getParcelableExtra<LocationInfo>("location_info") }!!
    }
}
