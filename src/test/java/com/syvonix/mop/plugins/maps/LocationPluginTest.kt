/*
 * Runs the maps plugin's location APIs inside a launched applet screen under Robolectric. Each
 * call goes in the way a page script makes it, and each answer is read from the JavaScript the
 * page is made to evaluate. launched brings the applet up through the licence refusal and then
 * loads it from the store. ask invokes a handler with a numbered callback id. idleUntil steps the
 * main looper and records new scripts, and answer waits for the script carrying an id. feed pushes
 * locations into the shadow LocationManager. Between calls, tests switch the map vendor, privacy
 * agreements, permissions and the scope preference.
 */
package com.syvonix.mop.plugins.maps

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.SDKInitializer
import com.syvonix.applet_wrapper.tool.FinAppInitTools
import com.syvonix.lib.applet.R
import com.syvonix.mop.plugins.maps.recycler.Adapter
import com.syvonix.mop.plugins.maps.recycler.item.SearchItem
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.StoreFixture.Companion.APPLET
import com.syvonix.lib.applet.StoreFixture.Companion.FRAMEWORK
import com.syvonix.lib.applet.StoreFixture.Companion.put
import com.syvonix.lib.applet.StoreFixture.Companion.zip
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.permission.PermissionFragment
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.UsingType
import com.syvonix.lib.applet.page.view.moremenu.AppletSettingActivity
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.mop.plugins.maps.apis.location.LocationPlugin
import com.syvonix.mop.plugins.maps.R as MapsR
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.LocationAMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.TencentMapFragment
import com.syvonix.mop.plugins.maps.location.client.GoogleLocationClient
import com.syvonix.mop.plugins.maps.location.poi.ChoosePoiActivity
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer.UsingMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is set by launched(), and page and capsule cannot be read before it.
     */
    private lateinit var activity: FinAppHomeActivity
    private val page get() = shadowOf(activity.getAppHost().pageWebView!!)
    private val capsule get() = activity.findViewById<CapsuleView>(R.id.capsuleView)
    /**
     * Each newly evaluated page script, in order; answer searches this list.
     */
    private val scripts = mutableListOf<String>()
    /**
     * The counter gives call ids cb1, cb2 and so on, in call order.
     */
    private var calls = 0
    /**
     * The first location fed carries this time; each later one is a minute on.
     */
    private var fixTime = System.currentTimeMillis()

    /** The app initialises the SDK (the store stand-in in place of its settings' store); the screen's licence check refuses the applet, then the step after a passed check runs. */
    private fun launched() {
        // The app's own init registers the plugin API classes. They are kept and set back on the
        // fixture's config, which the fixture's init replaces.
        FinAppInitTools.initFinSDK(app, {}, {})
        val registered = FinAppClient.finAppConfig.apiClasses
        val fixture = StoreFixture(tmp.newFolder().apply {
            put("framework/1.0.0.zip", zip(FRAMEWORK))
            put("applets/demo/1.0.0.zip", zip(APPLET))
        })
        fixture.initSdk(app).apiClasses = registered
        val result = StoreFixture.result<List<com.syvonix.lib.applet.model.AppletDownLoadInfo>>()
        // Downloading demo first puts it into the applet store, where loadFromCache finds it
        // below.
        FinAppClient.getFinStore(fixture.storeConfig())!!.downloadApplets(app, listOf("demo"), true, result.simple)
        result.get()
        // The service is created and its binder handed to the shadow, so the activity's
        // bindService connects to this binder.
        val binder = Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java), binder)
        val info = FinAppInfo().also {
            it.appId = "demo"; it.appType = "release"; it.requestType = "REMOTE"
            it.finStoreConfig = FinAppClient.finAppConfig.finStoreConfigs[0]
        }
        // The app info and the SDK config travel to the activity as JSON extras.
        val intent = Intent(app, FinAppHomeActivity::class.java)
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO, gson.toJson(info))
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_CONFIG, gson.toJson(FinAppClient.finAppConfig))
        activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
        val host = activity.getAppHost()
        // The screen's licence check fails, showing code 10000 in the failure layout.
        idleUntil { host.loadingLayout().failureLayout.visibility == View.VISIBLE }
        assertTrue(host.loadingLayout().failureLayout.text.contains("10000"))
        // The load then resumes from the stored applet, the step that normally follows a passed
        // check.
        host.controller().loadDelegate().loadFromCache(StoreManager.getInstance(app, false).appletStore().getApplet("demo", FinAppletType.RELEASE)!!, host)
        idleUntil { host.isLaunched() }
    }

    /** Runs the main looper's due tasks one by one, noting the page's scripts, until condition holds. */
    private fun idleUntil(condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // A ZERO time means nothing is queued. A task due later than now is not run early: the
            // loop sleeps 10 ms, so work on other threads can post, and the clock is not advanced.
            val next = looper.nextScheduledTaskTime
            if (next == Duration.ZERO || next.toMillis() > SystemClock.uptimeMillis()) Thread.sleep(10) else looper.runOneTask()
            // A script is recorded only when it differs from the last one recorded, so the same
            // script evaluated twice in a row is kept once.
            activity.getAppHost().pageWebView?.let { shadowOf(it).lastEvaluatedJavascript }?.takeIf { it != scripts.lastOrNull() }?.let { scripts.add(it) }
        }
        // If the condition is still false after 20 s, the test fails here.
        assertTrue(condition())
    }

    /** Calls the JS API as the page's script does; the call's id. */
    private fun ask(name: String, params: String): String {
        val id = "cb${++calls}"
        (page.getJavascriptInterface("FinChatJSCore") as FinPageWebView.JSCore).invokeHandler(name, params, id)
        return id
    }

    /** The answer to call id, once it comes. */
    private fun answer(id: String): JSONObject {
        idleUntil { scripts.any { it.contains("(\"$id\", ") } }
        // The answer script carries ("id", json), and the JSON is the rest after that prefix minus
        // the closing ")". For example, `...("cb3", {"errMsg":"x"})` gives {"errMsg":"x"}. When
        // more than one script matches, the last one is used.
        return JSONObject(scripts.last { it.contains("(\"$id\", ") }.substringAfter("(\"$id\", ").removeSuffix(")"))
    }

    /** A fix of the device's provider, 3 m/s, 50 m up; each a minute after the one before. */
    private fun feed(provider: String, latitude: Double, longitude: Double, accuracy: Float) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(provider).also {
            it.latitude = latitude; it.longitude = longitude; it.accuracy = accuracy
            it.altitude = 50.0; it.speed = 3f; it.verticalAccuracyMeters = 4f
            // Each location's time is fixTime, which then moves a minute on. Its elapsed-realtime
            // stamp is set to the current clock.
            it.time = fixTime.also { fixTime += 60_000 }; it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    @Test
    fun getLocationAsksTheScopeThenThePermissionAndEachVendorAnswersWithTheFedFix() {
        launched()
        // The first call has no permission and no scope choice yet, so it brings up the scope
        // dialog.
        val refused = ask("getLocation", "{}")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("This applet asks to use scope.userLocation.", shadowOf(dialog).message)
        // Accepting the scope leads on to the runtime permission request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { activity.fragmentManager.fragments.any { it is PermissionFragment } }
        // Denying both permissions fails the call with both names joined by a comma.
        activity.fragmentManager.fragments.filterIsInstance<PermissionFragment>().single()
            .onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals("getLocation:fail unauthorized $ACCESS_FINE_LOCATION,$ACCESS_COARSE_LOCATION", answer(refused).getString("errMsg"))

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // The BAIDU and TENCENT location clients need their privacy agreement before they answer.
        MapSDKInitializer.setBaiduLocationAgreePrivacy(app, true)
        MapSDKInitializer.setTencentLocationAgreePrivacy(app, true)
        val answers = mutableMapOf<String, JSONObject>()
        // Four vendors times two coordinate types give eight answers, each from a freshly fed GPS
        // location.
        for (vendor in listOf(UsingMap.AMAP, UsingMap.BAIDU, UsingMap.TENCENT, UsingMap.GOOGLE)) {
            MapSDKInitializer.setUsingMap(app, vendor)
            for (type in listOf("wgs84", "gcj02")) {
                val id = ask("getLocation", """{"type":"$type","isHighAccuracy":true}""")
                // The capsule shows location in use once the request has started, and only then is
                // a location fed.
                idleUntil { capsule.currentUsing == UsingType.LOCATION }
                feed(LocationManager.GPS_PROVIDER, 39.9087, 116.3975, 5f)
                answers["$vendor $type"] = answer(id)
                // After answering, the capsule no longer shows location in use.
                assertNull(capsule.currentUsing)
            }
        }
        answers.forEach { (call, answer) -> println("$call: $answer") }
        for ((call, answer) in answers) {
            val (vendor, type) = call.split(" ")
            assertEquals(call, "getLocation:ok", answer.getString("errMsg"))
            assertEquals(call, type, answer.getString("type"))
            // GCJ-02 moves Beijing's points some 100-600 m; the fix is WGS-84.
            assertEquals(call, if (type == "wgs84") 39.9087 else 39.910103499, answer.getDouble("latitude"), 1e-7)
            assertEquals(call, if (type == "wgs84") 116.3975 else 116.403743573, answer.getDouble("longitude"), 1e-7)
            assertEquals(call, 3.0, answer.getDouble("speed"), 1e-5)
            assertEquals(call, 5.0, answer.getDouble("accuracy"), 0.0)
            assertEquals(call, 5.0, answer.getDouble("horizontalAccuracy"), 0.0)
            assertEquals(call, 50.0, answer.getDouble("altitude"), 0.0)
            // Only AMAP and GOOGLE pass the fed vertical accuracy of 4 through; the others answer
            // 0.
            assertEquals(call, if (vendor == "AMAP" || vendor == "GOOGLE") 4.0 else 0.0, answer.getDouble("verticalAccuracy"), 0.0)
        }

        // The setting page switches the scope off: the call is refused at once.
        app.getSharedPreferences(AppletSettingActivity.scopePreferences("demo"), Context.MODE_PRIVATE).edit().putBoolean("scope.userLocation", false).commit()
        // Once the preference is off, the answer comes without any dialog or permission step.
        assertEquals("getLocation:fail auth deny", answer(ask("getLocation", "{}")).getString("errMsg"))
    }

    @Test
    fun eachClientKeepsItsOwnRulesOnItsStandIn() {
        launched()
        // Setting the scope preference up front skips the scope dialog for every call in this
        // test.
        app.getSharedPreferences(AppletSettingActivity.scopePreferences("demo"), Context.MODE_PRIVATE).edit().putBoolean("scope.userLocation", true).commit()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val looper = shadowOf(Looper.getMainLooper())

        // AMap: its client is refused before the user agreed to its privacy terms.
        MapSDKInitializer.setUsingMap(app, UsingMap.AMAP)
        // The last argument is false, and with it the AMAP client refuses the request.
        MapSDKInitializer.setAMapLocationPrivacy(app, true, true, false)
        // The error message carries the AMAP SDK's own reason text after the "getLocation:fail "
        // prefix.
        assertTrue(answer(ask("getLocation", "{}")).getString("errMsg").startsWith("getLocation:fail 高德定位SDK：隐私合规校验失败"))

        // Baidu, high accuracy: a network fix and a GPS fix 30 m or worse wait; after 5 s the last known fix answers, in m/s.
        MapSDKInitializer.setUsingMap(app, UsingMap.BAIDU)
        MapSDKInitializer.setBaiduLocationAgreePrivacy(app, true)
        val baidu = ask("getLocation", """{"isHighAccuracy":true}""")
        idleUntil { capsule.currentUsing == UsingType.LOCATION }
        // These readings are 20 m from the network provider and 40 m from GPS.
        feed(LocationManager.NETWORK_PROVIDER, 39.91, 116.40, 20f)
        feed(LocationManager.GPS_PROVIDER, 39.92, 116.41, 40f)
        looper.idle()
        // Neither reading is enough on its own, so no answer has been sent yet.
        assertTrue(page.lastEvaluatedJavascript?.contains("\"$baidu\"") != true)
        // After 5 s the last known location answers. That is the GPS one at 39.92, 116.41 with 40
        // m accuracy.
        looper.idleFor(Duration.ofSeconds(5))
        val fallback = answer(baidu)
        assertEquals(listOf(39.92, 116.41, 40.0), listOf("latitude", "longitude", "accuracy").map { fallback.getDouble(it) })
        assertEquals(3.0, fallback.getDouble("speed"), 1e-5)

        // Tencent: a request refused by the SDK fails with its reason.
        MapSDKInitializer.setUsingMap(app, UsingMap.TENCENT)
        MapSDKInitializer.setTencentLocationAgreePrivacy(app, false)
        // When TENCENT privacy is not agreed, the failure carries the SDK's own reason text.
        assertEquals("getLocation:fail 腾讯定位SDK：未设置或未同意用户隐私", answer(ask("getLocation", "{}")).getString("errMsg"))

        // Google: low accuracy answers from the last location at once; high accuracy with no fix in 5 s falls back to it too.
        MapSDKInitializer.setUsingMap(app, UsingMap.GOOGLE)
        // A low-accuracy call answers from the last known location, still the 39.92 GPS reading
        // fed to BAIDU above.
        assertEquals(39.92, answer(ask("getLocation", "{}")).getDouble("latitude"), 0.0)
        val google = ask("getLocation", """{"isHighAccuracy":true}""")
        idleUntil { capsule.currentUsing == UsingType.LOCATION }
        // No location is fed this time, so the answer after 5 s is the same last known one.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(39.92, answer(google).getDouble("latitude"), 0.0)
        // Without the permission, its low-accuracy first look at the last location fails rather than never answering.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        var failure: String? = null
        // The client is driven directly, without a page, and only its failure callback is
        // recorded.
        GoogleLocationClient(app, true, false, false, CoordType.WGS84, object : LocationCallback {
            override fun onStartLocation() {}
            override fun onLocationResult(location: com.syvonix.lib.applet.sdk.location.model.Location) {}
            override fun onFailure(msg: String) { failure = msg }
        }).startLocation()
        looper.idle()
        // The missing permission is reported through onFailure instead of leaving the request
        // unanswered.
        assertEquals("located failure! exception:no location permission", failure)
    }

    @Test
    fun choosePoiAnswersThePickedPlaceAKeywordOneTheCityAndACancel() {
        // The amap.search.places property is set to the places file before the screen launches.
        System.setProperty("amap.search.places", File("src/test/resources/location/places.json").absolutePath)
        launched()
        app.getSharedPreferences(AppletSettingActivity.scopePreferences("demo"), Context.MODE_PRIVATE).edit().putBoolean("scope.userLocation", true).commit()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        MapSDKInitializer.setUsingMap(app, UsingMap.AMAP)
        val answers = mutableListOf<JSONObject>()
        /** choosePoi from the page; the chooser the applet screen starts is located at Tiananmen (a network fix), driven, and its result handed back. */
        fun choose(drive: (ChoosePoiActivity, RecyclerView) -> Unit) {
            val id = ask("choosePoi", "{}")
            // The applet screen starts the chooser for a result, and the helper waits until that
            // start is queued.
            idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(20310, started.requestCode)
            // The chooser is built from the intent the applet screen started it with.
            val chooser = Robolectric.buildActivity(ChoosePoiActivity::class.java, started.intent).setup().get()
            feed(LocationManager.NETWORK_PROVIDER, 39.9087, 116.3975, 30f)
            // The helper idles 2 s of looper time so the fed location and the search it starts can
            // finish before the chooser is driven.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            drive(chooser, chooser.findViewById(R.id.searchRv))
            assertTrue(chooser.isFinishing)
            // The chooser's result is handed back to the applet screen, which answers the page.
            shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
            answers.add(answer(id))
        }
        // This helper lists the names of every item in the result list, in order.
        val names = { rv: RecyclerView -> (rv.adapter as Adapter).let { a -> (0 until a.count).map { (a.getItem(it) as SearchItem).data.name } } }

        choose { chooser, rv ->
            // The places near the user (in GCJ-02, some 600 m east of the fix), nearest first, a page of 20; the end of the list loads the next.
            assertEquals(listOf("Tiananmen Square", "Wangfujing Street", "Forbidden City"), names(rv).take(3))
            // Scrolling to the end of the first page of 20 loads the next page, so at least 21
            // items follow.
            rv.smoothScrollToPosition(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(21, names(rv).size)
            assertEquals("Beijing", chooser.findViewById<TextView>(com.syvonix.mop.plugins.maps.R.id.cityTv).text.toString())
            rv.scrollToPosition(0)
            shadowOf(Looper.getMainLooper()).idle()
            // Position 1 is the second nearest place, Wangfujing Street, which becomes answers[0].
            rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        }
        choose { chooser, rv ->
            chooser.findViewById<TextView>(com.syvonix.mop.plugins.maps.R.id.searchEdt).text = "Park"
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(listOf("Jingshan Park", "Beihai Park", "Temple of Heaven Park", "Summer Palace Park"), names(rv))
            // Position 2 in the keyword list is Temple of Heaven Park, which becomes answers[1].
            rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        }
        // Tapping the city answers type 1, with only the city and no place.
        choose { chooser, _ -> chooser.findViewById<View>(com.syvonix.mop.plugins.maps.R.id.cityTv).performClick() }
        // Leaving the chooser with back answers a cancel.
        choose { chooser, _ -> chooser.onBackPressed() }
        answers.forEach { println("choosePoi: $it") }

        assertEquals("""{"type":2,"city":"Beijing","name":"Wangfujing Street","address":"BeijingBeijingDongchengWangfujing","latitude":39.914,"longitude":116.411,"errMsg":"choosePoi:ok"}""", answers[0].toString())
        assertEquals("""{"type":2,"city":"Beijing","name":"Temple of Heaven Park","address":"BeijingBeijingDongchengTiantan Road","latitude":39.8822,"longitude":116.4066,"errMsg":"choosePoi:ok"}""", answers[1].toString())
        assertEquals("""{"type":1,"city":"Beijing","errMsg":"choosePoi:ok"}""", answers[2].toString())
        assertEquals("choosePoi:fail cancel", answers[3].getString("errMsg"))
    }

    @Test
    fun baiduChoiceInitialisesBaiduAndEachApiIsListedWhenItsProviderIsNamed() {
        launched()
        val host = activity.getAppHost()
        MapSDKInitializer.setBaiduMapAgreePrivacy(app, true)
        MapSDKInitializer.setBaiduLocationAgreePrivacy(app, true)
        MapSDKInitializer.setUsingMap(app, UsingMap.BAIDU)
        // Under BAIDU, both APIs are listed for each coordinate type, and the Baidu SDK takes the
        // coordinate type that was set.
        for (type in listOf(MapSDKInitializer.CoordType.BD09LL, MapSDKInitializer.CoordType.GCJ02)) {
            MapSDKInitializer.setBaiduMapCoordType(app, type)
            assertTrue(LocationPlugin(host).apis().toList().containsAll(listOf("getLocation", "choosePoi")))
            assertEquals(type.name, SDKInitializer.getCoordType().name)
        }
        MapSDKInitializer.setUsingMap(app, UsingMap.GOOGLE)
        MapSDKInitializer.setBaiduMapCoordType(app, MapSDKInitializer.CoordType.BD09LL)
        // After switching to GOOGLE, only getLocation is listed.
        assertEquals(listOf("getLocation"), LocationPlugin(host).apis().toList())
        // Setting BD09LL no longer reaches the Baidu SDK, which keeps the GCJ02 set last in the
        // loop.
        assertEquals("GCJ02", SDKInitializer.getCoordType().name)
    }

    /** openLocation shows the place on the location screen; chooseLocation's screen answers the place picked, or a cancel. */
    private fun openAndChooseLocation(vendor: UsingMap) {
        System.setProperty("amap.search.places", File("src/test/resources/location/places.json").absolutePath)
        // The vendor is chosen before launch, so the map screens use that vendor.
        MapSDKInitializer.setUsingMap(app, vendor)
        launched()
        app.getSharedPreferences(AppletSettingActivity.scopePreferences("demo"), Context.MODE_PRIVATE).edit().putBoolean("scope.userLocation", true).commit()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // This builds a location screen from an intent and idles 2 s of looper time so its map and
        // list can settle.
        val screen = { intent: Intent -> Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) } }

        // The map the vendor draws; where its camera looks.
        val target = { screen: LocationActivity ->
            when (val map = screen.supportFragmentManager.findFragmentById(MapsR.id.mapLayout)) {
                is LocationAMapFragment -> map.map.cameraPosition.target.let { listOf(it.latitude, it.longitude) }.also { assertEquals(UsingMap.AMAP, vendor) }
                else -> (map as TencentMapFragment).map.cameraPosition.target.let { listOf(it.latitude, it.longitude) }.also { assertEquals(UsingMap.TENCENT, vendor) }
            }
        }

        val open = ask("openLocation", """{"latitude":39.9163,"longitude":116.3972,"scale":15,"name":"Forbidden City","address":"4 Jingshan Front Street"}""")
        // openLocation answers ok at once and starts the location screen without waiting for a
        // result.
        assertEquals("openLocation:ok", answer(open).getString("errMsg"))
        val view = screen(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf("Forbidden City", "4 Jingshan Front Street"), listOf(MapsR.id.nameTv, MapsR.id.addressTv).map { view.findViewById<TextView>(it).text.toString() })
        // The camera is centred on the coordinates that were asked for.
        assertEquals(listOf(39.9163, 116.3972), target(view))

        val choose = ask("chooseLocation", """{"latitude":39.9087,"longitude":116.3975}""")
        // chooseLocation starts its screen for a result, unlike openLocation.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(60472, started.requestCode)
        val picker = screen(started.intent)
        val list = picker.findViewById<RecyclerView>(MapsR.id.searchRv)
        val names = { (list.adapter as Adapter).let { a -> (0 until a.count).map { (a.getItem(it) as SearchItem).data.name } } }
        println("$vendor nearby: ${names()}")
        // The nearby order here puts Forbidden City second, unlike choosePoi's order.
        assertEquals(listOf("Tiananmen Square", "Forbidden City", "Wangfujing Street"), names().take(3))
        picker.findViewById<TextView>(MapsR.id.searchEdt).text = "Park"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("$vendor Park: ${names()}")
        assertEquals(listOf("Jingshan Park", "Beihai Park", "Temple of Heaven Park", "Summer Palace Park"), names())
        // Picking position 2 of the keyword list moves the camera to that place before the
        // complete button sends it.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(39.8822, 116.4066), target(picker))
        picker.findViewById<View>(MapsR.id.completeBtn).performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val chosen = answer(choose)
        println("$vendor chosen: $chosen")
        assertEquals(listOf("Temple of Heaven Park", 39.8822), listOf(chosen.getString("name"), chosen.getDouble("latitude")))

        val cancelled = ask("chooseLocation", "{}")
        val again = shadowOf(activity).nextStartedActivityForResult
        screen(again.intent).onBackPressed()
        // A cancelled screen hands back RESULT_CANCELED with no data, and the page gets a cancel.
        shadowOf(activity).receiveResult(again.intent, android.app.Activity.RESULT_CANCELED, null)
        println("$vendor cancel: ${answer(cancelled)}")
        assertEquals("chooseLocation:fail cancel", answer(cancelled).getString("errMsg"))
    }

    /**
     * This runs the shared open and choose checks on the AMAP vendor.
     */
    @Test
    fun openAndChooseLocationOnAMap() = openAndChooseLocation(UsingMap.AMAP)

    /**
     * This runs the shared open and choose checks on the TENCENT vendor.
     */
    @Test
    fun openAndChooseLocationOnTencent() = openAndChooseLocation(UsingMap.TENCENT)
}
