/*
 * Exposes the location APIs getLocation, chooseLocation, openLocation and choosePoi to applets,
 * offering each only when a matching location client or provider name is found. Construction
 * resolves the provider names lazily, and if any of them is "baidu" it sets the Baidu privacy
 * flags and initializes the map SDK. Every call to invoke first needs the scope.userLocation
 * grant. getLocation then also asks for runtime location permissions and delegates to a
 * LocationClientManager that is created once and reused. chooseLocation and choosePoi launch
 * activities and keep the caller's callback in a field that onActivityResult answers and then
 * clears; onDestroy releases the location manager.
 */
package com.syvonix.mop.plugins.maps.apis.location

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.baidu.location.LocationClient
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.location.LocationUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.manager.LocationClientManager
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.location.model.PoiResult
import com.syvonix.mop.plugins.maps.location.poi.ChoosePoiActivity
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import org.json.JSONObject
import java.util.Locale

class LocationPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Each provider name is resolved once, on first read, and then reused; a null name means
     * apis() does not advertise the matching event.
     */
    private val chooseLocationSdkLazy = lazy { LocationUtils.getFullProviderName(context) }

    private val openLocationSdkLazy = lazy { LocationUtils.getMapProviderName(context) }

    private val choosePoiSdkLazy = lazy { LocationUtils.getLocationProviderName(context) }

    /**
     * Created on the first getLocation and reused by later calls until onDestroy releases it.
     */
    private var locator: LocationClientManager? = null
    /**
     * Holds the caller of the pending chooseLocation until onActivityResult answers it; a second
     * call made before then overwrites the first one's callback.
     */
    private var chooseCallback: ICallback? = null
    private var poiCallback: ICallback? = null

    private val chooseLocationSdk: String?
        get() = chooseLocationSdkLazy.value

    private val choosePoiSdk: String?
        get() = choosePoiSdkLazy.value

    private val openLocationSdk: String?
        get() = openLocationSdkLazy.value

    /**
     * Reading the three getters here forces all three lazy lookups during construction.
     */
    init {
        if (chooseLocationSdk == "baidu"
            || openLocationSdk == "baidu"
            || choosePoiSdk == "baidu"
        ) {
            // The privacy flags are read and applied before SDKInitializer.initialize runs.
            val sdkPrivacyAgreed = InitializerUtils.getBaiduMapAgreePrivacy(context)
            val locationPrivacyAgreed = InitializerUtils.getBaiduLocationAgreePrivacy(context)
            // Each Baidu step has its own catch, so a throw in one step neither fails construction
            // nor skips the steps after it.
            try {
                SDKInitializer.setAgreePrivacy(context.applicationContext, sdkPrivacyAgreed)
            } catch (ignore: Throwable) {}
            try {
                LocationClient.setAgreePrivacy(locationPrivacyAgreed)
            } catch (ignore: Throwable) {}
            // initialize and setCoordType share one try, so a throw from initialize leaves the
            // coordinate type unset; CoordType.valueOf throws IllegalArgumentException for a
            // stored name that matches no constant, and that is swallowed too.
            try {
                // 初始化百度地图
                SDKInitializer.initialize(context.applicationContext)
                // 设置百度地图的默认配置
                SDKInitializer.setCoordType(CoordType.valueOf(InitializerUtils.getCoordType(context)))
            } catch (ignore: Throwable) {}
        }
    }

    override fun apis(): Array<String> {
        val apis = mutableListOf<String>()

        // getLocation depends on a usable location client rather than on a provider name.
        if (LocationUtils.hasLocationClientCanUse(context)) {
            apis.add("getLocation")
        }
        if (chooseLocationSdk != null) {
            apis.add("chooseLocation")
        }
        if (openLocationSdk != null) {
            apis.add("openLocation")
        }
        if (choosePoiSdk != null) {
            apis.add("choosePoi")
        }

        return if (apis.isNotEmpty()) apis.toTypedArray() else emptyArray()
    }

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke(event=$event, params=$param)")

        // A fresh scope manager is built per invocation, keyed by the applet's appId.
        val scopeManager = AppletScopeManager(context, appId)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.userLocation")

        // Runs the block only once the user-location scope has been granted
        val withLocationScope: (() -> Unit) -> Unit = { block ->
            scopeManager.requestScope(host, scopeRequest, { isGranted ->
                if (isGranted) {
                    block()
                } else {
                    // A refused scope is reported through authDeny, tagged with the event name.
                    authDeny(callback, event)
                }
            })
        }

        // Events not matched here are ignored, and their callback is never called.
        when (event) {
            "getLocation" -> {
                withLocationScope {
                    // The runtime permission request runs only after the scope grant and has three
                    // outcomes: granted, denied by the user, or disallowed by applet settings.
                    host.activity.askForPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                        .onGranted {
                            requestLocation(event, param, callback)
                        }
                        .onDenied { deniedPermissions ->
                            FLog.d(TAG, "定位失败，未授予定位权限!")
                            unauthorized(callback, event, deniedPermissions)
                        }
                        .onDisallowByApplet {
                            FLog.d(TAG, "定位失败，SDK设置了禁止主动发起运行时权限申请!")
                            // Taken when runtime permission prompts are not allowed to be started,
                            // so no dialog is shown.
                            disableAuthorized(callback, event)
                        }
                        .go()
                }
            }
            "openLocation" -> {
                withLocationScope {
                    openLocation(appId, param, callback)
                }
            }
            "chooseLocation" -> {
                withLocationScope {
                    chooseLocation(appId, param, callback)
                }
            }
            "choosePoi" -> {
                withLocationScope {
                    choosePoi(appId, callback)
                }
            }
        }

    }

    /**
     * The request code tells apart the two launched activities, and each branch answers the
     * callback that was saved when its activity started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        when (requestCode) {
            REQUEST_CODE_CHOOSE_POI -> {
                if (resultCode == Activity.RESULT_OK) {
                    val poi: PoiResult? = ChoosePoiActivity.parseResult(data)
                    // If the result cannot be parsed, the caller gets a bare onFail with no error
                    // detail.
                    if (poi == null) {
                        poiCallback?.onFail()
                        return
                    }

                    val json = JSONObject()
                    json.put("type", poi.type())
                    // The fields depend on the POI type: type 1 adds only city, type 2 adds city,
                    // name, address and coordinates, and any other type returns just {"type": n}.
                    if (poi.type() == 1 || poi.type() == 2) {
                        json.put("city", poi.city())
                    }
                    if (poi.type() == 2) {
                        json.put("name", poi.name())
                        json.put("address", poi.address())
                        json.put("latitude", poi.latitude())
                        json.put("longitude", poi.longitude())
                    }

                    poiCallback?.onSuccess(json)
                } else {
                    // Any result code other than RESULT_OK, including a back press, is reported as
                    // a cancel.
                    poiCallback?.onFail(apiFail("choosePoi", "cancel"))
                }
                poiCallback = null
            }
            REQUEST_CODE_CHOOSE_LOCATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen place comes back as a Parcelable extra under "location_info".
                    val location: LocationInfo? = data?.getParcelableExtra("location_info")
                    if (location == null) {
                        chooseCallback?.onFail()
                        return
                    }

                    val json = JSONObject()
                    json.put("name", location.name())
                    json.put("address", location.address())
                    json.put("latitude", location.latitude())
                    json.put("longitude", location.longitude())

                    chooseCallback?.onSuccess(json)
                } else {
                    chooseCallback?.onFail(apiFail("chooseLocation", "cancel"))
                }
                // Clearing the field means a later result for this request code finds no callback
                // and is not delivered twice.
                chooseCallback = null
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The manager is destroyed and its reference is dropped, so a later getLocation would
        // build a new one.
        locator?.destroyAll()
        locator = null
    }

    private fun requestLocation(event: String, param: JSONObject, callback: ICallback) {
        // Any type other than the exact lowercase "gcj02" falls back to wgs84; for example,
        // "GCJ02" or "bd09" both become "wgs84". The value is then uppercased to match the enum
        // constant names.
        var type = param.optString("type", DEFAULT_TYPE)
        if (type != "gcj02") {
            type = DEFAULT_TYPE
        }
        val coordType = com.syvonix.lib.applet.sdk.location.CoordType.valueOf(type.uppercase(Locale.getDefault()))

        // Defaults to false when the key is absent or not a boolean.
        val isHighAccuracy = param.optBoolean("isHighAccuracy")

        if (locator == null) {
            locator = LocationClientManager(host)
        }

        // The result, or a failure, arrives asynchronously through LocationResultCallback.
        locator!!.requestLocation(isHighAccuracy, coordType, LocationResultCallback(callback, event))
    }

    private fun openLocation(appId: String, param: JSONObject, callback: ICallback) {
        // Missing coordinates default to 0.0 and a missing scale to 16.0; missing name and address
        // become empty strings.
        val latitude = param.optDouble("latitude", 0.0)
        val longitude = param.optDouble("longitude", 0.0)
        val scale = param.optDouble("scale", DEFAULT_DESTINATION_SCALE)
        val name = param.optString("name")
        val address = param.optString("address")

        // The non-null assertion holds because "openLocation" is only listed in apis() when
        // openLocationSdk is non-null.
        val intent = LocationActivity.createIntent(
                context, appId, openLocationSdk!!, latitude, longitude, scale, name, address
        )
        context.startActivity(intent)
        // Success is reported as soon as the activity is started, not when the user leaves it.
        callback.onSuccess(null)
    }

    private fun chooseLocation(appId: String, param: JSONObject, callback: ICallback) {
        chooseCallback = callback
        // has() separates an absent key, which gives null, from one that is present; a present but
        // non-numeric value such as "abc" gives 0.0.
        val latitude = if (param.has("latitude"))
            param.optDouble("latitude", DEFAULT_LATITUDE) else null
        val longitude = if (param.has("longitude"))
            param.optDouble("longitude", DEFAULT_LONGITUDE) else null

        val intent = LocationActivity.createIntent(
                context, appId, chooseLocationSdk!!, latitude, longitude
        )
        // Starting the activity through the callback routes its result back to onActivityResult
        // with this request code.
        callback.startActivityForResult(intent, REQUEST_CODE_CHOOSE_LOCATION)
    }

    private fun choosePoi(appId: String, callback: ICallback) {
        poiCallback = callback

        val intent = ChoosePoiActivity.createIntent(
                context, choosePoiSdk!!, appId
        )
        callback.startActivityForResult(intent, REQUEST_CODE_CHOOSE_POI)
    }

    /**
     * Turns a Location from the location manager into the applet's JSON result and maps failure
     * messages to API errors.
     */
    class LocationResultCallback(
            private val callback: ICallback,
            private val event: String
    ) : LocationCallback {
        override fun onLocationResult(location: Location) {
            val json = JSONObject()
            json.put("type", location.type)
            json.put("latitude", location.latitude)
            json.put("longitude", location.longitude)
            json.put("speed", location.speed)
            json.put("accuracy", location.accuracy)
            json.put("altitude", location.altitude)
            // The JSON keys verticalAccuracy and horizontalAccuracy take their values from the
            // fields that end in "Meters".
            json.put("verticalAccuracy", location.verticalAccuracyMeters)
            json.put("horizontalAccuracy", location.horizontalAccuracyMeters)
            callback.onSuccess(json)
        }

        /**
         * The start of location updates is not reported to the applet.
         */
        override fun onStartLocation() {

        }

        override fun onFailure(failureMsg: String?) {
            FLog.d(TAG, "getLocation failure: $failureMsg")
            // A null or empty message gives a bare onFail; otherwise the message is wrapped by
            // apiFail with the event name.
            if (failureMsg.isNullOrEmpty()) {
                callback.onFail()
            } else {
                callback.onFail(apiFail(event, failureMsg))
            }
        }

    }

    companion object {
        private const val TAG = "LocationPlugin"

        private const val DEFAULT_TYPE = "wgs84"
        private const val DEFAULT_LATITUDE = 0.0
        private const val DEFAULT_LONGITUDE = 0.0
        private const val DEFAULT_DESTINATION_SCALE = 16.0

        /**
         * The two request codes must differ, because onActivityResult routes results by request
         * code alone.
         */
        private const val REQUEST_CODE_CHOOSE_LOCATION = 60472
        private const val REQUEST_CODE_CHOOSE_POI = 20310
    }

}
