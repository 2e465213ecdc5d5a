/*
 * Robolectric tests that build LocationActivity from intents made by its createIntent and drive it
 * as a user would. They cover showing a given place on the AMap or Baidu map, locating, navigating
 * and following night mode. Given only a centre, they cover listing nearby places, paging,
 * searching by keyword, picking a place by a tap and answering with it. Before each test a system
 * property is set to the places.json fixture and both location permissions are granted. Posted
 * work such as search answers and fixes runs only when idle lets the main looper run, so each step
 * that waits on one is followed by idle before its result is read.
 */
package com.syvonix.mop.plugins.maps.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMap
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.BaiduLocationMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.LocationAMapFragment
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.location.poi.search.AMapPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.BaiduPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.SearchCallback
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.recycler.Adapter
import com.syvonix.mop.plugins.maps.recycler.item.SearchItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun places() {
        // Absolute, so the path does not depend on the working directory; a system property stays
        // set for the rest of the JVM run, across tests.
        System.setProperty("amap.search.places", File("src/test/resources/location/places.json").absolutePath)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Runs the main looper's tasks that fall due within the next 2 seconds of its clock; anything
     * posted with a longer delay stays queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * The cast holds only for activities opened with the amap provider; the Baidu test reaches its
     * fragment without this helper.
     */
    private fun map(activity: LocationActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.mapLayout) as LocationAMapFragment).map

    /**
     * Reads rows 0 until count, and each must be a SearchItem, so it is called only while the list
     * holds places.
     */
    private fun names(adapter: Adapter) = (0 until adapter.count).map { (adapter.getItem(it) as SearchItem).data.name }

    @Test
    fun openLocationShowsThePlaceLocatesAndNavigates() {
        // Marks AMap's own app as installed, so the navigation intent checked at the end of this
        // test can be aimed at its package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        val intent = LocationActivity.createIntent(app, "demo", "amap", 39.9163, 116.3972, 15.0, "Forbidden City", "4 Jingshan Front Street")
        val activity = Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get()
        idle()
        // The camera shows exactly what the intent was given: target 39.9163, 116.3972 at zoom 15.
        val camera = map(activity).cameraPosition
        assertEquals(listOf(39.9163, 116.3972, 15.0), listOf(camera.target.latitude, camera.target.longitude, camera.zoom.toDouble()))
        // single() fails unless the fragment holds exactly one marker at this point.
        val marker = (activity.supportFragmentManager.findFragmentById(R.id.mapLayout) as LocationAMapFragment).markers.single()
        assertEquals(39.9163, marker.position.latitude, 0.0)
        assertEquals("Forbidden City", activity.findViewById<TextView>(R.id.nameTv).text.toString())
        assertEquals("4 Jingshan Front Street", activity.findViewById<TextView>(R.id.addressTv).text.toString())

        // The user is at Tiananmen: the locate button moves the map there at zoom 16.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9055; longitude = 116.3976 })
        // Lets the simulated fix reach the listeners before the button is pressed.
        idle()
        activity.findViewById<View>(R.id.locationIv).performClick()
        val located = map(activity).cameraPosition
        // The locate button moves the target to the fix and the zoom from 15 to 16.
        assertEquals(listOf(39.9055, 116.3976, 16.0), listOf(located.target.latitude, located.target.longitude, located.zoom.toDouble()))

        // The route goes to the place shown, 39.9163, 116.3972, not to the user's fix.
        activity.findViewById<View>(R.id.navigationIv).performClick()
        val route = shadowOf(activity).nextStartedActivity
        assertEquals("com.autonavi.minimap", route.`package`)
        // The name is URL-encoded, its space becoming %20; the data string is also the failure
        // message, so a mismatch prints the whole URI.
        assertTrue(route.dataString, route.dataString!!.contains("dlat=39.9163&dlon=116.3972&dname=Forbidden%20City"))
    }

    @Test
    fun openLocationOnBaiduShowsThePlace() {
        val intent = LocationActivity.createIntent(app, "demo", "baidu", 39.9163, 116.3972, 15.0, "Forbidden City", "4 Jingshan Front Street")
        val activity = Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get()
        idle()
        // With the baidu provider the fragment is a BaiduLocationMapFragment, so the map() helper
        // cannot be used here.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.mapLayout) as BaiduLocationMapFragment
        val status = fragment.baiduMap.mapStatus
        assertEquals(listOf(39.9163, 116.3972, 15.0), listOf(status.target.latitude, status.target.longitude, status.zoom.toDouble()))
        assertEquals(116.3972, fragment.markers.single().position.longitude, 0.0)
        assertEquals("Forbidden City", activity.findViewById<TextView>(R.id.nameTv).text.toString())
    }

    @Test
    fun theStatusBarAndTheMapFollowNightMode() {
        val intent = LocationActivity.createIntent(app, "demo", "amap", 39.9163, 116.3972, 15.0, "Forbidden City", "4 Jingshan Front Street")
        // Day expects a white bar with the light-status-bar flag set and the normal map; night
        // expects black, the flag cleared and the night map.
        for ((night, color) in listOf(false to Color.WHITE, true to Color.BLACK)) {
            // Set before each activity is built, so that activity is created under the new
            // qualifier.
            RuntimeEnvironment.setQualifiers(if (night) "night" else "notnight")
            val activity = Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get()
            assertEquals(color, activity.window.statusBarColor)
            // Infix and binds tighter than !=, so this compares the masked flag bit with 0.
            assertEquals(!night, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
            assertEquals(if (night) AMap.MAP_TYPE_NIGHT else AMap.MAP_TYPE_NORMAL, map(activity).mapType)
        }
    }

    @Test
    fun chooseLocationListsSearchesSelectsAndAnswers() {
        // Given only a centre and no zoom, name or address, the activity opens with the nearby
        // list of 39.9087, 116.3975.
        val intent = LocationActivity.createIntent(app, "demo", "amap", 39.9087, 116.3975)
        val controller = Robolectric.buildActivity(LocationActivity::class.java, intent).setup()
        val activity = controller.get()
        idle()
        val rv = activity.findViewById<RecyclerView>(R.id.searchRv)
        val adapter = rv.adapter as Adapter
        // Nearby, nearest first, a page of 20 (Jingshan is of another type, the Summer Palace too far).
        assertEquals(20, adapter.count)
        assertEquals(listOf("Tiananmen Square", "Forbidden City", "Wangfujing Street"), names(adapter).take(3))
        // The first row starts selected and the complete button is enabled before any tap.
        assertEquals(0, adapter.selector().selectedIndex())
        assertTrue(activity.findViewById<View>(R.id.completeBtn).isEnabled)

        // Scrolling to the end loads the next page.
        rv.smoothScrollToPosition(adapter.itemCount - 1)
        idle()
        // 21 is the 20 of the first page plus the 1 the second page brings.
        assertEquals(21, adapter.count)
        assertEquals(0, adapter.state!!.type)

        // A keyword: the places named so, anywhere, the keyword highlighted.
        val search = activity.findViewById<TextView>(R.id.searchEdt)
        search.text = "Park"
        idle()
        assertEquals(listOf("Jingshan Park", "Beihai Park", "Temple of Heaven Park", "Summer Palace Park"), names(adapter))
        val title = rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name).text as Spanned
        val span = title.getSpans(0, title.length, ForegroundColorSpan::class.java).single()
        // In Jingshan Park the span covers Park: "Jingshan " is 9 characters long, so the span
        // runs from 9 to 13.
        assertEquals(listOf(9, 13), listOf(title.getSpanStart(span), title.getSpanEnd(span)))
        // A place built with null in its third and fourth fields gets an empty title rather than
        // an exception.
        assertEquals("", SearchItem(Places.PoiInfo(39.9, 116.4, null, null, "Nameless"), "Park").buildTitle(activity).toString())
        search.text = "Zoo"
        idle()
        // No match sets state type 3, unlike the type 2 of the empty nearby list in the last test,
        // and row 0 then shows No place found.
        assertEquals(3, adapter.state!!.type)
        assertEquals("No place found", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.stateErrorOrEmpty).text.toString())

        // A tap on the map picks the place there: its nearby list, nearest first, the first selected.
        search.text = "Park"
        idle()
        // Row 2 of the four parks is Temple of Heaven Park; tapping it selects it and moves the
        // camera target to its latitude, 39.8822.
        rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(2, adapter.selector().selectedIndex())
        assertEquals(39.8822, map(activity).cameraPosition.target.latitude, 1e-9)
        val layer = activity.supportFragmentManager.findFragmentById(R.id.mapLayout)!!.view!!
        // Fully qualified because the imported LatLng is the plug-in's own model; the projection
        // turns Beihai Park's coordinates into the pixel to tap.
        val at = map(activity).projection.toScreenLocation(com.amap.api.maps.model.LatLng(39.9250, 116.3890))
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same pixel 50 ms apart make a tap rather than a drag.
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x.toFloat(), at.y.toFloat(), 0))
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x.toFloat(), at.y.toFloat(), 0))
        idle()
        // Beihai Park lies at the tapped point itself, so it heads the list.
        assertEquals("Beihai Park", names(adapter).first())
        assertEquals(0, adapter.selector().selectedIndex())

        // Completing answers RESULT_OK with a LocationInfo under location_info that holds the
        // selected place's name, address and coordinates.
        activity.findViewById<View>(R.id.completeBtn).performClick()
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val info = result.resultIntent.getParcelableExtra<LocationInfo>("location_info")!!
        assertEquals(listOf("Beihai Park", "BeijingBeijingXicheng1 Wenjin Street"), listOf(info.name(), info.address()))
        assertEquals(listOf(39.9250, 116.3890), listOf(info.latitude(), info.longitude()))
    }

    @Test
    fun aSearchStartedAgainAnswersOnlyForTheNewOne() {
        // Only this test makes the Baidu searcher search, so only it sets this property.
        System.setProperty("baidu.search.places", File("src/test/resources/location/places.json").absolutePath)
        listOf(AMapPoiSearcher(app), BaiduPoiSearcher()).forEach { searcher ->
            val answers = mutableListOf<List<String?>>()
            // One callback serves both kinds of search; each answer is added as its names, or as a
            // one-item list holding the error message.
            val callback = object : SearchCallback {
                override fun onResult(pois: List<Places.PoiData>?, locationCity: String?) { answers.add(pois.orEmpty().map { it.name }) }
                override fun onError(msg: String) { answers.add(listOf(msg)) }
            }
            searcher.setNearbyCallback(callback)
            searcher.setKeywordCallback(callback)
            val at = LatLng(39.9087, 116.3975)
            // The next page asked for before the first came, and a new keyword typed before the last one's places.
            searcher.searchNearby(at, 1)
            searcher.searchNearby(at, 2)
            // idle comes only after both nearby calls, so page 1's answer is still pending when
            // page 2 is asked for; the two keywords are likewise sent back to back.
            idle()
            searcher.searchKeyword("Park", at, 1)
            searcher.searchKeyword("Zoo", at, 1)
            idle()
            // Four searches give two answers: page 2, then Zoo. Zoo matches nothing, so the last
            // answer is empty rather than Park's four parks.
            assertEquals(2, answers.size)
            assertEquals(emptyList<String?>(), answers[1])
        }
    }

    @Test
    fun chooseLocationFarFromEveryPlaceIsEmptyAndBackCancels() {
        val intent = LocationActivity.createIntent(app, "demo", "amap", 31.2304, 121.4737)
        val activity = Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get()
        idle()
        val adapter = activity.findViewById<RecyclerView>(R.id.searchRv).adapter as Adapter
        // The empty list has count 0 but still a state, of type 2.
        assertEquals(listOf(0, 2), listOf(adapter.count, adapter.state!!.type))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
