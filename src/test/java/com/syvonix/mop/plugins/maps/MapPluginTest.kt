/*
 * Runs the map plug-in end to end under Robolectric: each test boots the applet SDK, opens a demo
 * applet in the home screen, and drives map APIs through the page's JavaScript interface. The
 * page's replies and events are collected from the web view's evaluated scripts, which `idleUntil`
 * records while stepping the main looper, and `call`, `task` and `event` parse them back into
 * JSON. Tests insert a map, check the vendor SDK objects behind the fragment, run `invokeMapTask`
 * sub-events, tap the view and watch for signed events. A test must call `launched()` first,
 * because every helper reads `activity`.
 */
package com.syvonix.mop.plugins.maps

import android.content.ComponentName
import android.content.Intent
import android.Manifest
import android.graphics.Point
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.TextureMapView
import com.syvonix.applet_wrapper.tool.FinAppInitTools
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
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.maps.apis.location.LocationPlugin
import com.syvonix.mop.plugins.maps.apis.map.MapPlugin
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.IMapFragment
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.map.fragment.AMapFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * JUnit makes a new instance for each test, so `calls`, `scripts` and `activity` start fresh in
 * every test.
 */
@RunWith(RobolectricTestRunner::class)
class MapPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so each use reads the current Robolectric application rather than one cached when
     * the test was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by `launched()`; any helper that reaches `activity` before then throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var activity: FinAppHomeActivity
    /**
     * Shadow of the current page web view. The `!!` throws if the host has no page yet, so this is
     * usable only after the applet has launched.
     */
    private val page get() = shadowOf(activity.getAppHost().pageWebView!!)
    /**
     * Incremented before use, so the first callback id is `cb1`.
     */
    private var calls = 0

    /** The app initialises the SDK (with the store stand-in in place of its settings' store); the screen opens the applet behind the licence check. */
    private fun launched() {
        // Lets the app's own initialisation register its API classes first, so they can be read
        // and carried over on the next line.
        FinAppInitTools.initFinSDK(app, {}, {})
        // Captured before the fixture initialises the SDK again; it is reassigned to the new
        // config so the plug-ins stay registered.
        val registered = FinAppClient.finAppConfig.apiClasses
        // Builds a store in a fresh temporary folder holding one framework zip and one applet zip,
        // both under version 1.0.0.
        val fixture = StoreFixture(tmp.newFolder().apply {
            put("framework/1.0.0.zip", zip(FRAMEWORK))
            put("applets/demo/1.0.0.zip", zip(APPLET))
        })
        // Restores the app's API classes on the config the fixture created; without this the first
        // test's check of `apiClasses` would fail.
        fixture.initSdk(app).apiClasses = registered
        val result = StoreFixture.result<List<com.syvonix.lib.applet.model.AppletDownLoadInfo>>()
        // Downloads the applet "demo" through the fixture's store. `result.get()` on the next line
        // blocks until the download callback reports back, so the applet is on disk before the
        // screen opens.
        FinAppClient.getFinStore(fixture.storeConfig())!!.downloadApplets(app, listOf("demo"), true, result.simple)
        result.get()
        // Creates the IPC service in-process and takes its binder. The shadow then returns it for
        // any `bindService` to that component, so the screen can reach the service without a
        // separate process.
        val binder = Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java), binder)
        // The applet the screen opens: id "demo", release type, remote request, using the first
        // configured store. It must match the applet downloaded above.
        val info = FinAppInfo().also {
            it.appId = "demo"; it.appType = "release"; it.requestType = "REMOTE"
            it.finStoreConfig = FinAppClient.finAppConfig.finStoreConfigs[0]
        }
        // Both the applet info and the whole SDK config travel as JSON extras, serialised with the
        // same `gson` instance the library uses.
        val intent = Intent(app, FinAppHomeActivity::class.java)
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO, gson.toJson(info))
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_CONFIG, gson.toJson(FinAppClient.finAppConfig))
        // `setup()` takes the activity through create, start and resume, so the host exists
        // afterwards.
        activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
        val host = activity.getAppHost()
        // Clears scripts from the screen's start-up, so later waits only see scripts from this
        // applet load onward.
        scripts.clear()
        // Loads the downloaded release applet from the local store into the host, skipping any
        // network fetch. The `!!` fails the test if the applet was not stored.
        host.controller().loadDelegate().loadFromCache(StoreManager.getInstance(app, false).appletStore().getApplet("demo", FinAppletType.RELEASE)!!, host)
        // Blocks until the host reports the applet as launched. Every test relies on this before
        // calling page APIs.
        idleUntil { host.isLaunched() }
    }

    /** The scripts evaluated on the page, in order. */
    private val scripts = mutableListOf<String>()

    /** Runs the main looper's tasks one by one (its clock going to each), noting the page's scripts, until condition holds. */
    private fun idleUntil(condition: () -> Boolean) {
        // With Robolectric's paused looper, tasks run only when the test runs them; `runOneTask`
        // also moves the looper clock forward to that task's due time.
        val looper = shadowOf(Looper.getMainLooper())
        // A wall-clock limit of 20 seconds. If the condition is still false when it passes, the
        // assertion after the loop fails the test.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // When no task is queued (idle with no scheduled time), the loop sleeps 10 ms so work
            // on other threads can post to the main looper. Otherwise it runs exactly one task.
            if (looper.isIdle && looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(10) else looper.runOneTask()
            // Only the web view's last evaluated script is visible, and it is stored only if it
            // differs from the last one recorded. So if one task evaluates several scripts, only
            // the final one is kept, and an identical script repeated back to back is recorded
            // once.
            activity.getAppHost().pageWebView?.let { shadowOf(it).lastEvaluatedJavascript }?.takeIf { it != scripts.lastOrNull() }?.let { scripts.add(it) }
        }
        // Re-checks after the loop so a timeout fails with an assertion rather than returning
        // quietly.
        assertTrue(condition())
    }

    /** Calls the JS API as the page's script does; its result. */
    private fun call(name: String, params: String): JSONObject {
        // Each call gets a unique id. The match below includes the closing quote and comma, so
        // `cb1` never matches a script for `cb10`.
        val id = "cb${++calls}"
        (page.getJavascriptInterface("FinChatJSCore") as FinPageWebView.JSCore).invokeHandler(name, params, id)
        // Waits for the page script that answers this id. The answer may come several looper tasks
        // later, for example after the map has finished an operation.
        idleUntil { scripts.any { it.contains("(\"$id\", ") } }
        // Takes the last script for this id and keeps the text after `("cbN", ` minus the trailing
        // `)`. For example `...("cb3", {"errMsg":"x"})` yields `{"errMsg":"x"}`.
        return JSONObject(scripts.last { it.contains("(\"$id\", ") }.substringAfter("(\"$id\", ").removeSuffix(")"))
    }

    /**
     * Every sub-event targets map "m1", so it only works while the inserted map is still
     * registered; otherwise the reply carries the "mapId does not exist" failure.
     */
    private fun task(event: String, data: String = "{}") = call("invokeMapTask", """{"mapId":"m1","eventName":"$event","data":$data}""")

    /**
     * `single()` throws unless exactly one AMap fragment is attached, so this also checks that an
     * insert made no duplicate fragment.
     */
    private val mapFragment get() = activity.supportFragmentManager.fragments.filterIsInstance<AMapFragment>().single()

    /**
     * Inserts map "m1" at 39.9, 116.4 with scale 12 (range 5–18), a 300×200 box at left 10, top
     * 20, two markers, and one each of polyline, polygon and circle. The later assertions check
     * these numbers.
     */
    private fun insertMap(): AMapFragment {
        // In this AMap payload `showScale` sits inside `setting`; the Baidu insert below passes it
        // at the top level.
        val result = call("insertNativeMap", """{"mapId":"m1","latitude":39.9,"longitude":116.4,"scale":12,"minScale":5,"maxScale":18,
            "style":{"width":300,"height":200,"left":10,"top":20},"showCompass":true,"enableTraffic":true,"enableSatellite":true,
            "setting":{"showScale":true},"enableBuilding":false,"enableRotate":true,
            "markers":[{"id":1,"latitude":39.9,"longitude":116.4,"callout":{"content":"Gate","display":"BYCLICK"}},
                       {"id":2,"latitude":39.91,"longitude":116.41,"rotate":90}],
            "polyline":[{"points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.92,"longitude":116.42}],"color":"#FF000080","width":4}],
            "polygons":[{"points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.91,"longitude":116.4},{"latitude":39.91,"longitude":116.41}],"fillColor":"#00FF00"}],
            "circles":[{"latitude":39.9,"longitude":116.4,"radius":500,"strokeWidth":2}]}""")
        // The reply arrives before the map is drawn; the next line waits for the SDK to finish
        // loading so assertions read a ready map.
        assertEquals("insertNativeMap:ok", result.getString("errMsg"))
        idleUntil { mapFragment.isMapLoaded }
        return mapFragment
    }

    /**
     * A down and an up at the same point, 10 ms apart, with no movement, which the views treat as
     * a tap rather than a drag.
     */
    private fun tap(view: View, point: Point) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x.toFloat(), point.y.toFloat(), 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point.x.toFloat(), point.y.toFloat(), 0))
    }

    /** The next script sent to handler with its payload, once it comes. */
    private fun event(handler: String, from: Int): JSONObject {
        // The prefix matches any object whose name ends in `Bridge`, such as the full
        // `FinChatJSBridge.subscribeHandler(` script checked in the tests.
        val prefix = "Bridge.subscribeHandler(\"$handler\", "
        // Only scripts from index `from` onward are searched, so an earlier event with the same
        // handler is not returned again.
        idleUntil { scripts.drop(from).any { it.contains(prefix) } }
        // Cuts the payload at the first `}, `, which separates it from the next argument, then
        // restores the closing brace. The JSON in these scripts has no space after commas, so that
        // sequence only appears at the argument boundary.
        return JSONObject(scripts.drop(from).first { it.contains(prefix) }.substringAfter(prefix).substringBefore("}, ") + "}")
    }

    @Test
    fun appRegistersTheMapPluginWhoseHandlerAnswersTheScreen() {
        // No vendor is chosen in this test, so the map in use stays at its default.
        launched()
        // Order matters: MapPlugin comes before LocationPlugin, as the app registered them.
        assertEquals(listOf(MapPlugin::class.java.name, LocationPlugin::class.java.name), FinAppClient.finAppConfig.apiClasses)
        // invokeMapTask is an API of the screen; MapPlugin.onCreate registered its event handler, which answers the SDK.
        assertEquals("invokeMapTask:fail mapId does not exist", call("invokeMapTask", """{"mapId":"none"}""").getString("errMsg"))
        // With no vendor set, the page is told AMap is in use.
        assertEquals("amap", call("getUsingMap", """{"page":"pages/index/index"}""").getString("usingMap"))
    }

    @Test
    fun nativeMapIsShownWithItsSettingsChangedAndRemoved() {
        launched()
        val fragment = insertMap()
        // `map` is the AMap instance behind the fragment; the plug-in's settings are read from it
        // directly.
        val map = fragment.map
        // The fragment's view sits in a holder whose size and margins come from the page's
        // `style`.
        val holder = fragment.view!!.parent as View
        val density = app.resources.displayMetrics.density
        // Page sizes are density-independent pixels truncated to ints, so width 300 at density 1.5
        // becomes 450 px.
        assertEquals((300 * density).toInt(), holder.width)
        assertEquals((20 * density).toInt(), (holder.layoutParams as android.widget.FrameLayout.LayoutParams).topMargin)
        // Minimum and maximum zoom come from `minScale` and `maxScale`, and the camera's zoom from
        // `scale`. On AMap they match the page's values exactly.
        assertEquals(listOf(5f, 18f, 12f), listOf(map.minZoomLevel, map.maxZoomLevel, map.cameraPosition.zoom))
        assertEquals(listOf(true, true, true, true, AMap.MAP_TYPE_SATELLITE), listOf(map.uiSettings.isCompassEnabled,
            map.uiSettings.isScaleControlsEnabled, map.isTrafficEnabled, map.uiSettings.isRotateGesturesEnabled, map.mapType))
        // Each AMap marker carries the page's marker model in its `object`, so the ids come back
        // in insertion order.
        assertEquals(listOf(1L, 2L), fragment.markers.map { (it.`object` as com.syvonix.mop.plugins.maps.map.model.Marker).id })
        // The page's `#FF000080` is read as RRGGBBAA: the last byte 0x80 moves to the alpha
        // position, giving ARGB 0x80FF0000.
        assertEquals(0xFF0000.toInt() or (0x80 shl 24), fragment.polylines.single().options.color)
        assertEquals(listOf(3, 1), listOf(fragment.polygons.single().options.points.size, fragment.circles.size))

        assertEquals("updateNativeMap:ok", call("updateNativeMap", """{"mapId":"m1","scale":15,"showCompass":false,"style":{"width":100,"height":100,"left":0,"top":0}}""").getString("errMsg"))
        // Camera changes are applied after the reply, so the test steps the looper until zoom
        // reaches 15 instead of asserting at once.
        idleUntil { map.cameraPosition.zoom == 15f }
        assertEquals(false, map.uiSettings.isCompassEnabled)
        // The holder is resized after the reply as well: 100 dp becomes `(100 * density).toInt()`
        // pixels.
        idleUntil { holder.width == (100 * density).toInt() }
        assertEquals("updateNativeMapMarkers:ok", call("updateNativeMapMarkers", """{"mapId":"m1","customCallout":[{"markerId":1,"width":80,"height":40}]}""").getString("errMsg"))
        // The custom callout keeps the width the page asked for, 80, as a float.
        assertEquals(80f, fragment.customCallouts!!.single().width)

        assertEquals("removeNativeMap:ok", call("removeNativeMap", """{"mapId":"m1"}""").getString("errMsg"))
        assertTrue(activity.supportFragmentManager.fragments.none { it is AMapFragment })
        // After removal the id "m1" is no longer known, so any sub-event fails with the same
        // message as an unknown id.
        assertEquals("invokeMapTask:fail mapId does not exist", task("getScale").getString("errMsg"))
        // The page goes (the applet loads again): the SDK has the plug-in drop the maps it showed (customRemoveMap).
        insertMap()
        // Restarts the same applet at its index page. The map inserted just before must then
        // disappear without any `removeNativeMap` call.
        activity.getAppHost().restartApplet("demo", "pages/index/index", null)
        idleUntil { activity.supportFragmentManager.fragments.none { it is AMapFragment } }
        assertEquals("invokeMapTask:fail mapId does not exist", task("getScale").getString("errMsg"))
    }

    @Test
    fun invokeMapTaskRunsEachSubEventOnTheAMap() {
        launched()
        val fragment = insertMap()
        val map = fragment.map
        // Local shorthand for a sub-event that must answer `invokeMapTask:ok`.
        fun ok(event: String, data: String = "{}") = assertEquals("invokeMapTask:ok", task(event, data).getString("errMsg"))
        // The padding array has four entries; only success is checked here, and the region below
        // must contain both points.
        ok("includePoints", """{"points":[{"latitude":39.95,"longitude":116.3},{"latitude":39.85,"longitude":116.5}],"padding":[10,10,10,10]}""")
        val region = task("getRegion")
        assertTrue(region.getJSONObject("southwest").getDouble("latitude") <= 39.85 && region.getJSONObject("northeast").getDouble("longitude") >= 116.5)
        // On AMap the reported scale is the camera zoom itself, unlike Baidu, where one is
        // subtracted.
        assertEquals(map.cameraPosition.zoom.toDouble(), task("getScale").getDouble("scale"), 1e-5)
        assertEquals(listOf(0, 0), listOf(task("getRotate").getInt("rotate"), task("getSkew").getInt("skew")))
        val screen = task("toScreenLocation", """{"latitude":39.95,"longitude":116.3}""")
        val back = task("fromScreenLocation", """{"x":${screen.getInt("x")},"y":${screen.getInt("y")}}""")
        // Screen coordinates are whole pixels, so the round trip only holds to two decimals:
        // `Math.round(39.9512 * 100) / 100.0` gives 39.95.
        assertEquals(listOf(39.95, 116.3), listOf(back.getDouble("latitude"), back.getDouble("longitude")).map { Math.round(it * 100) / 100.0 })
        ok("moveToLocation", """{"latitude":39.9,"longitude":116.4}""")
        assertEquals(39.9, task("getCenterLocation").getDouble("latitude"), 1e-9)
        ok("setCenterOffset", """{"offset":[0.5,0.25]}""")
        // An offset of [0.5, 0.25] puts the camera target a quarter of the view's height from the
        // top; with a 200 px view the target's y is 50. The x part is not checked.
        assertEquals(fragment.view!!.height / 4, map.projection.toScreenLocation(map.cameraPosition.target).y)

        ok("addMarkers", """{"markers":[{"id":3,"latitude":39.9,"longitude":116.45}]}""")
        ok("removeMarkers", """{"markerIds":[3]}""")
        // Marker 3 was added and removed, leaving the two inserted markers.
        assertEquals(2, fragment.markers.size)
        ok("translateMarker", """{"markerId":1,"destination":{"latitude":39.93,"longitude":116.43},"duration":200}""")
        // No wait here: on AMap the marker is already at the destination when the task answers,
        // even with a 200 ms duration.
        assertEquals(LatLng(39.93, 116.43), fragment.markers[0].position)
        ok("moveAlong", """{"markerId":2,"path":[{"latitude":39.91,"longitude":116.41},{"latitude":39.92,"longitude":116.41},{"latitude":39.92,"longitude":116.44}],"duration":300}""")
        // `moveAlong` animates, so the test waits until marker 2 reaches the path's last point.
        idleUntil { fragment.markers[1].position == LatLng(39.92, 116.44) }
        ok("initMarkerCluster", """{"gridSize":80}""")
        ok("addMarkers", """{"markers":[{"id":5,"latitude":39.9,"longitude":116.4,"joinCluster":true},{"id":6,"latitude":39.9001,"longitude":116.4001,"joinCluster":true}]}""")
        // Markers 5 and 6 are 0.0001 degrees apart, well inside an 80 px grid at this zoom, so the
        // cluster layer shows one marker for both.
        idleUntil { fragment.clusterManager.dataSource.markers.size == 1 }
        assertEquals(listOf(5L, 6L), fragment.clusterManager.strategy.items.map { it.model.id })
        // An empty `iconPath` is accepted; the next line expects the location icon to come out 24
        // px wide.
        ok("setLocMarkerIcon", """{"iconPath":""}""")
        assertEquals(24, map.myLocationStyle.myLocationIcon.width)

        // Fails while no map app is installed; the test then installs one package so the same
        // request can succeed.
        assertEquals("invokeMapTask:fail No map app is installed", task("openMapApp", """{"latitude":39.9,"longitude":116.4,"destination":"Gate"}""").getString("errMsg"))
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.autonavi.minimap"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.autonavi.minimap"; enabled = true }
        })
        ok("openMapApp", """{"latitude":39.9,"longitude":116.4,"destination":"Gate"}""")
        // The task starts an activity rather than returning data; the shadow records it as the
        // next started activity.
        val route = shadowOf(activity).nextStartedActivity
        assertEquals("com.autonavi.minimap", route.`package`)
        // The route URI carries the destination from the task data as `dlat`, `dlon` and `dname`.
        // Only this prefix is checked, so further query parameters may follow.
        assertTrue(route.dataString!!.startsWith("amapuri://route/plan/?sourceApplication=com.syvonix.applet_wrapper&dlat=39.9&dlon=116.4&dname=Gate"))
    }

    @Test
    fun mapEventsReachThePageAndTheServiceSigned() {
        launched()
        val fragment = insertMap()
        val view = fragment.view!!
        val map = fragment.map
        // Waits for the next map event after `from` (by default only scripts that arrive after
        // this point), checks its event name and returns its `detail`, or null when the event has
        // none.
        fun page(name: String, from: Int = scripts.size) = event("custom_event_onMapTask", from).also { assertEquals(name, it.getString("eventName")) }.optJSONObject("detail")
        // Searches from index 0 because the "updated" event was sent while the map was inserted,
        // before this line ran. It has no detail.
        assertEquals(null, page("updated", 0))
        // The exact script: handler name, payload, `null`, then an object holding the map id. Any
        // change to how events are signed and sent breaks this comparison.
        assertTrue("FinChatJSBridge.subscribeHandler(\"custom_event_onMapTask\", {\"mapId\":\"m1\",\"eventName\":\"updated\"}, null, {\"mapId\":\"m1\"})" in scripts)

        tap(view, Point(5, 5))
        // A tap on empty map reports the coordinate the projection gives for that pixel.
        assertEquals(map.projection.fromScreenLocation(Point(5, 5)).latitude, page("tap")!!.getDouble("latitude"), 1e-9)
        // Screen point of marker 1's position. Taps are placed above it because the icon and its
        // callout are drawn above that point.
        val gate = map.projection.toScreenLocation(LatLng(39.9, 116.4))
        // 10 px above the anchor lands on the marker, giving `markertap`.
        tap(view, Point(gate.x, gate.y - 10))
        assertEquals(1, page("markertap")!!.getInt("markerId"))
        // 38 px above the anchor lands on the callout shown after the marker tap, giving
        // `callouttap` with the same marker id.
        tap(view, Point(gate.x, gate.y - 38))
        assertEquals(1, page("callouttap")!!.getInt("markerId"))
        val from = scripts.size
        // No wait after this call: the begin and end region events are already in `scripts` by the
        // time the task's own answer is recorded.
        task("moveToLocation", """{"latitude":39.91,"longitude":116.41}""")
        // Destructuring needs at least two `regionchange` scripts and throws if there are fewer;
        // only the first two are used.
        val (begin, end) = scripts.drop(from).filter { "\"regionchange\"" in it }
        assertTrue("\"detail\":{\"type\":\"begin\"}" in begin)
        // The end event carries the new centre, with longitude before latitude in its JSON.
        assertTrue("\"type\":\"end\"" in end && "\"centerLocation\":{\"longitude\":116.41,\"latitude\":39.91}" in end)

        // Location permission is granted before `showLocation` turns on, so the map can request
        // updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        call("updateNativeMap", """{"mapId":"m1","showLocation":true}""")
        // Sends one GPS fix to the shadow `LocationManager`; the map turns it into `lastLocation`,
        // which the next line waits for.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.905; longitude = 116.405 })
        idleUntil { fragment.lastLocation != null }
        // A tap on the user's location reports `anchorpointtap` with that location's coordinates
        // instead of a plain tap.
        tap(view, map.projection.toScreenLocation(LatLng(39.905, 116.405)))
        assertEquals(116.405, page("anchorpointtap")!!.getDouble("longitude"), 1e-9)

        // Clustering is not started in this test; the two close markers still form a cluster.
        task("addMarkers", """{"markers":[{"id":5,"latitude":39.92,"longitude":116.42,"joinCluster":true},{"id":6,"latitude":39.9201,"longitude":116.4201,"joinCluster":true}]}""")
        // Searches from 0, so it finds the first cluster-creation event anywhere in the recorded
        // scripts.
        val created = event("mapMarkerClusterCreate", 0).getJSONArray("clusters").getJSONObject(0)
        assertEquals("[5,6]", created.getJSONArray("markerIds").toString())
        // The cluster marker is the single marker in the cluster data source; the tap goes 10 px
        // above its anchor, as for ordinary markers.
        val cluster = map.projection.toScreenLocation(fragment.clusterManager.dataSource.markers.single().position)
        val clicks = scripts.size
        tap(view, Point(cluster.x, cluster.y - 10))
        assertEquals("[5,6]", event("mapMarkerClusterClick", clicks).getJSONObject("cluster").getJSONArray("markerIds").toString())
        // An event whose sign does not hold is dropped.
        ExtFinEventHelper.notifyPageSubscribeHandler(activity.getAppHost(), "custom_event_onMapTask", """{"mapId":"m1","eventName":"tap"}""", null, "forged", null)
        // Runs every queued main-looper task so any delivery of the forged event would already
        // have happened.
        shadowOf(Looper.getMainLooper()).idle()
        // Checks only the last evaluated script: it must not contain the forged payload followed
        // by another argument.
        assertTrue("{\"mapId\":\"m1\",\"eventName\":\"tap\"}," !in page.lastEvaluatedJavascript)
    }

    /**
     * As with the AMap getter, `single()` throws unless exactly one Baidu fragment is attached.
     */
    private val baiduFragment get() = activity.supportFragmentManager.fragments.filterIsInstance<BaiduMapFragment>().single()

    /** The app chose Baidu (privacy agreed, BD-09 coordinates); the page inserts the same map as on AMap, with an arrow line. */
    private fun insertBaiduMap(): BaiduMapFragment {
        // These settings are applied after launch and before the insert, so the next
        // `insertNativeMap` builds a Baidu fragment.
        MapSDKInitializer.setUsingMap(app, MapSDKInitializer.UsingMap.BAIDU)
        MapSDKInitializer.setBaiduMapAgreePrivacy(app, true)
        MapSDKInitializer.setBaiduLocationAgreePrivacy(app, true)
        MapSDKInitializer.setBaiduMapCoordType(app, MapSDKInitializer.CoordType.BD09LL)
        // The polyline has three points and `arrowLine`; the Baidu test later expects one texture
        // per point.
        val result = call("insertNativeMap", """{"mapId":"m1","latitude":39.9,"longitude":116.4,"scale":12,"minScale":5,"maxScale":18,
            "style":{"width":300,"height":200,"left":10,"top":20},"showCompass":true,"enableTraffic":true,"enableSatellite":true,"showScale":true,
            "markers":[{"id":1,"latitude":39.9,"longitude":116.4,"callout":{"content":"Gate","display":"BYCLICK"}},{"id":2,"latitude":39.91,"longitude":116.41}],
            "polyline":[{"points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.92,"longitude":116.42},{"latitude":39.93,"longitude":116.42}],"arrowLine":true,"width":4}],
            "polygons":[{"points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.91,"longitude":116.4},{"latitude":39.91,"longitude":116.41}]}],
            "circles":[{"latitude":39.9,"longitude":116.4,"radius":500}]}""")
        assertEquals("insertNativeMap:ok", result.getString("errMsg"))
        // Waits for the Baidu SDK to report loading before any map state is read.
        idleUntil { baiduFragment.isMapLoaded }
        return baiduFragment
    }

    @Test
    fun baiduMapIsShownWithItsSettingsChangedAndRemoved() {
        launched()
        val fragment = insertBaiduMap()
        val map = fragment.baiduMap
        // The Baidu fragment's view is a `TextureMapView`.
        assertTrue(fragment.view is TextureMapView)
        // The coordinate type chosen through the plug-in is applied to the Baidu SDK itself.
        assertEquals(CoordType.BD09LL, SDKInitializer.getCoordType())
        // Baidu's levels are the page's scales plus one.
        assertEquals(listOf(6f, 19f, 13f), listOf(map.minZoomLevel, map.maxZoomLevel, map.mapStatus.zoom))
        assertEquals(listOf(true, true, true, BaiduMap.MAP_TYPE_SATELLITE), listOf(map.uiSettings.isCompassEnabled,
            fragment.mapView.isScaleControlShown, map.isTrafficEnabled, map.mapType))
        // Baidu markers keep the page's model as a parcelable in their `extraInfo` bundle under
        // the key "marker".
        assertEquals(listOf(1L, 2L), fragment.markers.map { it.extraInfo.getParcelable<com.syvonix.mop.plugins.maps.map.model.Marker>("marker")!!.id })
        assertEquals(listOf(3, 1), listOf(fragment.polygons.single().points.size, fragment.circles.size))

        assertEquals("updateNativeMap:ok", call("updateNativeMap", """{"mapId":"m1","scale":15,"showCompass":false}""").getString("errMsg"))
        // Page scale 15 becomes Baidu zoom 16, applied after the reply, so the test waits for it.
        idleUntil { map.mapStatus.zoom == 16f }
        assertEquals(false, map.uiSettings.isCompassEnabled)
        assertEquals("updateNativeMapMarkers:ok", call("updateNativeMapMarkers", """{"mapId":"m1","customCallout":[{"markerId":1,"width":80,"height":40}]}""").getString("errMsg"))
        assertEquals(80f, fragment.customCallouts!!.single().width)
        assertEquals("removeNativeMap:ok", call("removeNativeMap", """{"mapId":"m1"}""").getString("errMsg"))
        assertTrue(activity.supportFragmentManager.fragments.none { it is BaiduMapFragment })
    }

    @Test
    fun invokeMapTaskRunsEachSubEventOnTheBaiduMap() {
        launched()
        val fragment = insertBaiduMap()
        val map = fragment.baiduMap
        fun ok(event: String, data: String = "{}") = assertEquals("invokeMapTask:ok", task(event, data).getString("errMsg"))
        ok("includePoints", """{"points":[{"latitude":39.95,"longitude":116.3},{"latitude":39.85,"longitude":116.5}],"padding":[10,10,10,10]}""")
        val region = task("getRegion")
        assertTrue(region.getJSONObject("southwest").getDouble("latitude") <= 39.85 && region.getJSONObject("northeast").getDouble("longitude") >= 116.5)
        // The reported scale undoes the shift: a Baidu zoom of 13.4 is reported as 12.4.
        assertEquals(map.mapStatus.zoom - 1.0, task("getScale").getDouble("scale"), 1e-5)
        assertEquals(listOf(0, 0), listOf(task("getRotate").getInt("rotate"), task("getSkew").getInt("skew")))
        val screen = task("toScreenLocation", """{"latitude":39.95,"longitude":116.3}""")
        val back = task("fromScreenLocation", """{"x":${screen.getInt("x")},"y":${screen.getInt("y")}}""")
        assertEquals(listOf(39.95, 116.3), listOf(back.getDouble("latitude"), back.getDouble("longitude")).map { Math.round(it * 100) / 100.0 })
        ok("moveToLocation", """{"latitude":39.9,"longitude":116.4}""")
        assertEquals(39.9, task("getCenterLocation").getDouble("latitude"), 1e-9)
        // Baidu answers this sub-event with a failure rather than moving the camera.
        assertEquals("invokeMapTask:fail unsupported", task("setCenterOffset", """{"offset":[0.5,0.25]}""").getString("errMsg"))

        // A callout with display "ALWAYS" makes the new marker show its info window straight away;
        // it is the third marker, index 2.
        ok("addMarkers", """{"markers":[{"id":3,"latitude":39.9,"longitude":116.45,"callout":{"content":"Shop","display":"ALWAYS"}}]}""")
        assertTrue(fragment.markers[2].infoWindow != null)
        ok("removeMarkers", """{"markerIds":[3]}""")
        assertEquals(2, fragment.markers.size)
        ok("translateMarker", """{"markerId":1,"destination":{"latitude":39.93,"longitude":116.43},"duration":200}""")
        // Unlike AMap, the Baidu marker animates to the destination, so the test waits for it.
        idleUntil { fragment.markers[0].position == com.baidu.mapapi.model.LatLng(39.93, 116.43) }
        ok("moveAlong", """{"markerId":2,"path":[{"latitude":39.91,"longitude":116.41},{"latitude":39.92,"longitude":116.44}],"duration":300}""")
        idleUntil { fragment.markers[1].position == com.baidu.mapapi.model.LatLng(39.92, 116.44) }
        ok("initMarkerCluster", """{"gridSize":80}""")
        ok("addMarkers", """{"markers":[{"id":5,"latitude":39.9,"longitude":116.4,"joinCluster":true},{"id":6,"latitude":39.9001,"longitude":116.4001,"joinCluster":true}]}""")
        idleUntil { fragment.clusterManager.dataSource.markers.size == 1 }
        assertEquals(listOf(5L, 6L), fragment.clusterManager.strategy.items.map { it.model.id })
        // The arrow line: one arrow texture a point.
        assertEquals(3, fragment.polylines.single().textureList.size)
        ok("setLocMarkerIcon", """{"iconPath":""}""")
        // With an empty `iconPath`, the custom location marker still gets a bitmap of non-zero
        // width.
        assertTrue(map.locationConfiguration.customMarker.bitmap.width > 0)
    }

    @Test
    fun baiduMapEventsReachThePageSigned() {
        launched()
        val fragment = insertBaiduMap()
        val view = fragment.view!!
        val map = fragment.baiduMap
        fun page(name: String, from: Int = scripts.size) = event("custom_event_onMapTask", from).also { assertEquals(name, it.getString("eventName")) }.optJSONObject("detail")
        // As on AMap, the "updated" event is already recorded at insertion, with no detail.
        assertEquals(null, page("updated", 0))
        assertTrue("FinChatJSBridge.subscribeHandler(\"custom_event_onMapTask\", {\"mapId\":\"m1\",\"eventName\":\"updated\"}, null, {\"mapId\":\"m1\"})" in scripts)
        tap(view, Point(5, 5))
        assertEquals(map.projection.fromScreenLocation(Point(5, 5)).latitude, page("tap")!!.getDouble("latitude"), 1e-9)
        val gate = map.projection.toScreenLocation(com.baidu.mapapi.model.LatLng(39.9, 116.4))
        // On Baidu 3 px above the anchor lands on the marker.
        tap(view, Point(gate.x, gate.y - 3))
        assertEquals(1, page("markertap")!!.getInt("markerId"))
        // The callout sits above the marker icon, so the tap goes 3 px above the icon's full
        // bitmap height.
        tap(view, Point(gate.x, gate.y - fragment.markers[0].icon.bitmap.height - 3))
        assertEquals(1, page("callouttap")!!.getInt("markerId"))
        val from = scripts.size
        task("moveToLocation", """{"latitude":39.91,"longitude":116.41}""")
        val (begin, end) = scripts.drop(from).filter { "\"regionchange\"" in it }
        // The begin event on Baidu also says it was caused by an update.
        assertTrue("\"type\":\"begin\"" in begin && "\"causedBy\":\"update\"" in begin)
        assertTrue("\"type\":\"end\"" in end && "\"centerLocation\":{\"longitude\":116.41,\"latitude\":39.91}" in end)
    }
    /** The page's map drawn by vendor (chosen by the app), its markers, invokeMapTask and events; the tasks each answer as that SDK's operations do. */
    private fun vendorMap(vendor: MapSDKInitializer.UsingMap, expect: Map<String, String>) {
        // Runs once for each vendor test; the Tencent privacy flag is set whichever vendor is
        // chosen.
        launched()
        MapSDKInitializer.setUsingMap(app, vendor)
        MapSDKInitializer.setTencentMapAgreePrivacy(app, true)
        // `showLocation` is false, so the argument-less `moveToLocation` below must fail.
        assertEquals("insertNativeMap:ok", call("insertNativeMap", """{"mapId":"m1","latitude":39.9,"longitude":116.4,"scale":12,
            "style":{"width":300,"height":200,"left":0,"top":0},"showLocation":false,
            "markers":[{"id":1,"latitude":39.9,"longitude":116.4,"callout":{"content":"Gate"}},{"id":2,"latitude":39.91,"longitude":116.41}],
            "polyline":[{"points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.92,"longitude":116.42}],"arrowLine":true}],
            "circles":[{"latitude":39.9,"longitude":116.4,"radius":500}]}""").getString("errMsg"))
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<IMapFragment>().single()
        // The fragment class must be named after the vendor: for TENCENT the simple name minus
        // "MapFragment", lowercased, must be "tencent".
        assertEquals(vendor.name.lowercase(), fragment.javaClass.simpleName.removeSuffix("MapFragment").lowercase())
        idleUntil { fragment.isMapLoaded }
        // Waits for the insertion's "updated" event in full, so later `from` indexes start after
        // it.
        idleUntil { "FinChatJSBridge.subscribeHandler(\"custom_event_onMapTask\", {\"mapId\":\"m1\",\"eventName\":\"updated\"}, null, {\"mapId\":\"m1\"})" in scripts }
        // `MarkerUtils.getMarkerId` reads the page id from a marker of either vendor; the list
        // keeps insertion order.
        assertEquals(listOf(1L, 2L), fragment.markers.map { MarkerUtils.getMarkerId(it!!) })
        assertEquals(listOf(1, 1), listOf(fragment.polylines.size, fragment.circles.size))

        fun ok(event: String, data: String = "{}") = assertEquals("invokeMapTask:ok", task(event, data).getString("errMsg"))
        // Right after insertion the reported scale equals the page's 12 on both vendors.
        assertEquals(12.0, task("getScale").getDouble("scale"), 1e-5)
        ok("includePoints", """{"points":[{"latitude":39.95,"longitude":116.3},{"latitude":39.85,"longitude":116.5}],"padding":[10,20,10,20]}""")
        val region = task("getRegion")
        assertTrue(region.getJSONObject("southwest").getDouble("latitude") <= 39.85 && region.getJSONObject("northeast").getDouble("longitude") >= 116.5)
        val screen = task("toScreenLocation", """{"latitude":39.95,"longitude":116.3}""")
        // The west edge keeps its padding: the left one (index 3) on Tencent, the one padding (index 0) on Google.
        assertEquals(expect.getValue("left").toDouble() * app.resources.displayMetrics.density, screen.getDouble("x"), 2.0)
        val back = task("fromScreenLocation", """{"x":${screen.getInt("x")},"y":${screen.getInt("y")}}""")
        assertEquals(listOf(39.95, 116.3), listOf(back.getDouble("latitude"), back.getDouble("longitude")).map { Math.round(it * 100) / 100.0 })
        assertEquals(0, task("getSkew").getInt("skew"))
        ok("moveToLocation", """{"latitude":39.9,"longitude":116.4}""")
        assertEquals(116.4, task("getCenterLocation").getDouble("longitude"), 1e-9)
        // With no coordinates and no user location shown, the task fails instead of moving.
        assertEquals("invokeMapTask:fail not show user location", task("moveToLocation").getString("errMsg"))
        // The expected reply differs by vendor and comes from the test's `expect` map.
        assertEquals(expect["setCenterOffset"], task("setCenterOffset", """{"offset":[0.5,0.25]}""").getString("errMsg"))
        assertEquals(expect["setLocMarkerIcon"], task("setLocMarkerIcon", """{"iconPath":""}""").getString("errMsg"))
        ok("addMarkers", """{"markers":[{"id":3,"latitude":39.9,"longitude":116.45}]}""")
        ok("removeMarkers", """{"markerIds":[1]}""")
        // Removing marker 1 keeps the others in insertion order: 2, then 3.
        assertEquals(listOf(2L, 3L), fragment.markers.map { MarkerUtils.getMarkerId(it!!) })

        // A tap on marker 2 reaches the page signed as its markertap.
        val at = task("toScreenLocation", """{"latitude":39.91,"longitude":116.41}""")
        val from = scripts.size
        // `IMapFragment` is cast to an AndroidX `Fragment` to reach its view; the tap goes 10 px
        // above marker 2's screen point.
        tap(fragment.let { it as androidx.fragment.app.Fragment }.view!!, Point(at.getInt("x"), at.getInt("y") - 10))
        assertEquals(2, event("custom_event_onMapTask", from).also { assertEquals("markertap", it.getString("eventName")) }.getJSONObject("detail").getInt("markerId"))

        assertEquals("updateNativeMap:ok", call("updateNativeMap", """{"mapId":"m1","scale":15}""").getString("errMsg"))
        // Each poll sends another `getScale` task, whose own `idleUntil` keeps the looper running
        // until the scale reaches 15.
        idleUntil { task("getScale").getDouble("scale") == 15.0 }
        // The callout targets marker 2, because marker 1 was removed above.
        assertEquals("updateNativeMapMarkers:ok", call("updateNativeMapMarkers", """{"mapId":"m1","customCallout":[{"markerId":2,"width":80,"height":40}]}""").getString("errMsg"))
        assertEquals("removeNativeMap:ok", call("removeNativeMap", """{"mapId":"m1"}""").getString("errMsg"))
        // Removal leaves no map fragment of any vendor attached.
        assertTrue(activity.supportFragmentManager.fragments.none { it is IMapFragment })
    }

    /**
     * Tencent keeps the left padding of 20 and supports both the centre offset and the location
     * icon.
     */
    @Test
    fun tencentMapAnswersTheScreenThroughTencentMapApi() = vendorMap(MapSDKInitializer.UsingMap.TENCENT,
        mapOf("left" to "20", "setCenterOffset" to "invokeMapTask:ok", "setLocMarkerIcon" to "invokeMapTask:ok"))

    /**
     * Google uses the first padding value, 10, and answers both the centre offset and the location
     * icon as unsupported.
     */
    @Test
    fun googleMapAnswersTheScreenThroughGoogleMapApi() = vendorMap(MapSDKInitializer.UsingMap.GOOGLE,
        mapOf("left" to "10", "setCenterOffset" to "invokeMapTask:fail unsupported", "setLocMarkerIcon" to "invokeMapTask:fail unsupported"))
}
