/*
 * Shows a map either for choosing a location or for displaying a given place, depending on the
 * "is_select_mode" intent extra. Intent extras are read lazily, and that flag picks the
 * controller. onCreate sets the controller's layout, starts the controller, and then swaps in a
 * map fragment chosen by the "sdk" extra. The fragment later calls bindMapFragment so that the
 * controller receives it.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.Places
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.BaiduFragmentFactory
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.LocationAMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.TencentMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.controller.ChooseLocationController
import com.syvonix.mop.plugins.maps.location.chooseopen.controller.LocationController
import com.syvonix.mop.plugins.maps.location.chooseopen.controller.LocationPresenter
import com.syvonix.mop.plugins.maps.ui.BaseActivity

class LocationActivity : BaseActivity() {

    companion object {

        /**
         * Builds a select-mode intent. The app id is stored under both "appId" and "fin_app_id",
         * and latitude or longitude is left out entirely when null.
         */
        fun createIntent(
            context: Context,
            appId: String,
            sdk: String,
            latitude: Double?,
            longitude: Double?
        ): Intent {
            return Intent(context, LocationActivity::class.java).also {
                it.putExtra("appId", appId)
                it.putExtra("fin_app_id", appId)
                it.putExtra("sdk", sdk)
                it.putExtra("is_select_mode", true)
                if (latitude != null) {
                    it.putExtra("latitude", latitude)
                }
                if (longitude != null) {
                    it.putExtra("longitude", longitude)
                }
            }
        }

        /**
         * Builds a display-mode intent. The scale is narrowed to Float and the place is bundled
         * into one "location_info" extra.
         */
        fun createIntent(
            context: Context,
            appId: String,
            sdk: String,
            latitude: Double,
            longitude: Double,
            scale: Double,
            name: String,
            address: String
        ): Intent {
            val locationInfo = Places.PoiInfo(
                latitude,
                longitude,
                scale.toFloat(),
                name,
                address
            )
            return Intent(context, LocationActivity::class.java)
                .putExtra("appId", appId)
                .putExtra("fin_app_id", appId)
                .putExtra("sdk", sdk)
                .putExtra("is_select_mode", false)
                .putExtra("location_info", locationInfo)
        }
    }

    /**
     * This is lateinit and assigned in onCreate, so calling bindMapFragment earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mapFragment: LocationMapView<*>

    private val selectModeLazy = lazy {
        intent.getBooleanExtra("is_select_mode", false)
    }

    internal val isSelectMode: Boolean get() = selectModeLazy.value

    /**
     * The controller is chosen once, on first access. A missing sdk extra is passed as an empty
     * string.
     */
    private val controllerLazy = lazy {
        if (isSelectMode) {
            ChooseLocationController(appId, sdk ?: "")
        } else {
            LocationPresenter(appId, sdk ?: "")
        }
    }

    private val controller: LocationController get() = controllerLazy.value

    /**
     * The !! throws if the "appId" extra is missing, and creating the controller triggers this
     * read.
     */
    private val appIdLazy = lazy { intent.getStringExtra("appId")!! }

    private val appId: String get() = appIdLazy.value

    private val sdkLazy = lazy { intent.getStringExtra("sdk") }

    private val sdk: String? get() = sdkLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyStatusBarStyle()

        // The controller's layout must contain R.id.mapLayout, because the fragment transaction
        // below replaces into it.
        setContentView(controller.getLayoutId())

        controller.onCreate(this, savedInstanceState)

        // The night mode flag is only logged and is not passed to the fragment here.
        val isNightMode =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        FLog.d(
            "LocationActivity",
            "onCreate isNightMode=$isNightMode"
        )

        // Any sdk value other than "baidu" or "amap", including null, falls back to the Tencent
        // fragment.
        mapFragment = when (sdk) {
            "baidu" -> BaiduFragmentFactory.create(this)
            "amap" -> LocationAMapFragment.createFragment(this)
            else -> TencentMapFragment.create(this)
        }

        // The cast requires every factory to return a Fragment. commitNow attaches it
        // synchronously, before onCreate returns.
        supportFragmentManager.beginTransaction()
            .replace(R.id.mapLayout, mapFragment as Fragment)
            .commitNow()
    }

    override fun onDestroy() {
        super.onDestroy()
        controller.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        controller.onResume()
    }

    override fun onBackPressed() {
        // Back presses are ignored while the controller handles them (handleBackPressed).
        if (controller.handleBackPressed()) {
            return
        }
        // When the controller does not consume the press, the default back behaviour runs.
        super.onBackPressed()
    }

    /**
     * Reached from LocationMapView.attachToActivity. It hands the already assigned fragment to the
     * controller.
     */
    fun bindMapFragment() {
        controller.onMapFragmentBound(mapFragment)
    }

}
