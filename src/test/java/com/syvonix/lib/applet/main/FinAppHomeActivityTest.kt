/*
 * Exercises FinAppHomeActivity and the pieces around it under Robolectric. It covers launching an
 * installed applet into its page, load errors shown on screen, applets embedded in plain views,
 * capsule and more-menu actions, adaptive hooks, event reports, page script calls into APIs, user
 * keys, and the main-process callback. Each test builds its store with store(), which also binds a
 * proxy of FinAppAIDLService that records callback registration and state changes in serverCalls.
 * Because the store's licence check refuses every start, launched() follows the refusal with
 * loadFromCache to reach a running applet. idleUntil drives the main looper between the
 * asynchronous steps. The classes at the end record what the screen calls into them.
 */
package com.syvonix.lib.applet.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.modules.applet_debug.AppletDebugManager
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.feedback.FeedbackActivity
import com.syvonix.lib.applet.page.view.moremenu.AboutAppletActivity
import com.syvonix.lib.applet.page.view.moremenu.AppletSettingActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuType
import com.syvonix.lib.applet.sdk.api.MoreMenuItemsHandler
import com.syvonix.lib.applet.main.host.ComponentHostManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.HostView
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.api.crypto.CryptoApi
import com.syvonix.lib.applet.core.sdk.SdkCoreHolder
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IStringCallback
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.service.localinterface.LocalInterfaceAppletHandler
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.StoreFixture.Companion.APPLET
import com.syvonix.lib.applet.StoreFixture.Companion.FRAMEWORK
import com.syvonix.lib.applet.StoreFixture.Companion.put
import com.syvonix.lib.applet.StoreFixture.Companion.zip
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.ipc.IFinAppCallback
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.store.FinAppletType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FinAppHomeActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because binder calls can arrive off the test thread. JUnit builds a new
     * instance per test, so each test starts with an empty list.
     */
    private val serverCalls = java.util.Collections.synchronizedList(mutableListOf<String>())

    /** The store stand-in with a framework and the applet "demo", the SDK set up for it and the service bound. */
    private var fixture: StoreFixture? = null

    /**
     * Serves the framework plus one zip and store.json per app id, then initializes the SDK for
     * that store. With install set, it downloads every id and asserts each was reported
     * downloaded. projectType is written into every store.json alike.
     */
    private fun store(install: Boolean, applet: Map<String, String> = APPLET, appIds: List<String> = listOf("demo"),
                      projectType: Int = 0): StoreFixture {
        val fixture = StoreFixture(tmp.newFolder().apply {
            put("framework/1.0.0.zip", zip(FRAMEWORK))
            appIds.forEach {
                put("applets/$it/1.0.0.zip", zip(applet))
                // The name "<id> app" and the description "About <id>" are what the about screen
                // is later expected to show.
                put("applets/$it/store.json", """{"name":"$it app","description":"About $it","projectType":$projectType}""".toByteArray())
            }
        })
        fixture.initSdk(app)
        if (install) {
            val result = StoreFixture.result<List<AppletDownLoadInfo>>()
            FinAppClient.getFinStore(fixture.storeConfig())!!.downloadApplets(app, appIds, true, result.simple)
            assertEquals(appIds.map { AppletDownLoadInfo(it, true, true) }, result.get())
        }
        // The real service, built and started by Robolectric and reached through its AIDL
        // interface.
        val service = IFinAppAidlServer.Stub.asInterface(Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(Intent()))
        // The service's binder, recording the calls that reach it.
        val binder = object : IFinAppAidlServer.Stub() {
            // Each recorded call is delegated first and logged afterwards. State changes are
            // logged as the bare state string, so serverCalls reads as an ordered mix of
            // registrations and states.
            override fun registerCallback(callback: IFinAppCallback) = service.registerCallback(callback).also { serverCalls.add("registerCallback") }
            override fun unregisterCallback(callback: IFinAppCallback) = service.unregisterCallback(callback).also { serverCalls.add("unregisterCallback") }
            override fun onAppletStateChanged(appId: String, state: String) = service.onAppletStateChanged(appId, state).also { serverCalls.add(state) }
            // Menu calls pass through unrecorded; only registration and state traffic is checked.
            override fun getRegisteredMoreMenuItems(appId: String, callback: IpcCallback) = service.getRegisteredMoreMenuItems(appId, callback)
            override fun onRegisteredMoreMenuItemClicked(appId: String, url: String?, menuId: String, appInfoJson: String, extra: String?,
                callback: IpcCallback) = service.onRegisteredMoreMenuItemClicked(appId, url, menuId, appInfoJson, extra, callback)
            override fun removeUsedApplet(appId: String) = service.removeUsedApplet(appId)
        }
        // From here on, binding to FinAppAIDLService from the screen yields the recording proxy.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java), binder)
        // Kept for tests that inspect the server's request log.
        this.fixture = fixture
        return fixture
    }

    /**
     * Builds the screen from JSON extras. beforeStart runs after create and before start, so a
     * test can replace parts of the activity before any loading begins. The chain then goes
     * through start, postCreate, resume and visible.
     */
    private fun open(appId: String = "demo", requestType: String = "REMOTE", forceUpdate: Boolean = false,
                     beforeStart: (FinAppHomeActivity) -> Unit = {}): ActivityController<FinAppHomeActivity> {
        val info = FinAppInfo().also {
            it.appId = appId
            it.isForceUpdate = forceUpdate
            it.appType = "release"
            it.requestType = requestType
            // initSdk fills the global config, so its first store config is the one store() just
            // set up.
            it.finStoreConfig = FinAppClient.finAppConfig.finStoreConfigs[0]
        }
        val intent = Intent(app, FinAppHomeActivity::class.java)
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO, gson.toJson(info))
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_CONFIG, gson.toJson(FinAppClient.finAppConfig))
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).create()
            .also { beforeStart(it.get()) }.start().postCreate(null).resume().visible()
    }

    /** Runs the main looper until condition holds. */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more idle after the loop, so work posted by the step that made the condition true
        // also runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The exact failure text the screen shows when the licence check refuses a start: the
     * load-failed format filled with the init-failure message and code 10000.
     */
    private val refused get() = app.getString(R.string.fin_applet_load_failed, app.getString(R.string.fin_applet_sdk_init_fail), 10000)

    /** Opens the installed applet's screen, whose licence check refuses it, then takes the step after a passed check. */
    private fun launched(applet: Map<String, String> = APPLET, beforeOpen: () -> Unit = {}): FinAppHomeActivity {
        store(install = true, applet = applet)
        beforeOpen()
        val activity = open().get()
        assertEquals(refused, activity.failure())
        val host = activity.getAppHost()
        val applet = StoreManager.getInstance(app, false).appletStore().getApplet("demo", FinAppletType.RELEASE)!!
        host.controller().loadDelegate().loadFromCache(applet, host)
        idleUntil { host.isLaunched() }
        return activity
    }

    @Test
    fun installedAppletOpensInThePageWithTheBootstrap() {
        val activity = launched()
        val host = activity.getAppHost()

        assertTrue(host.isLaunched())
        assertEquals(View.GONE, host.loadingLayout().visibility)
        // The host attaches a lifecycle fragment under this tag.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("lifecycle_host_fragment_tag") as? LifecycleFragment)
        // The page HTML the host handed to the web view, read from the shadow.
        val page = shadowOf(host.pageWebView!!).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("<head>\n  <script>"))
        assertTrue(page.data.contains("window._launchOption = {\"path\":\"pages\\/index\\/index\"};"))
        // Cuts out the JSON object injected as window.__ext_user_info. It must carry the store's
        // apiServer and the applet id.
        val appInfo = org.json.JSONObject(page.data.substringAfter("window.__ext_user_info = ").substringBefore("; </script>"))
        assertEquals(host.getStoreConfig().apiServer, appInfo.getString("apiServer"))
        assertEquals("demo", appInfo.getString("appId"))
        assertTrue(page.data.contains("<body>frame</body>"))
        assertTrue(page.baseUrl.endsWith("/source/"))
        // "loading" was sent before the link was up: it waited in the queue and came after the registration.
        assertEquals(listOf("registerCallback", "loading", "failed:10000", "loaded"), serverCalls)
        assertEquals("loaded", FinAppAIDLService.appletStates["demo"])
        assertNotNull(FinAppAIDLService.getAppletCallback("demo"))
    }

    /**
     * Re-read on every use, because a restart replaces the host's web view.
     */
    private val FinAppHomeActivity.page get() = shadowOf(getAppHost().pageWebView!!)

    /**
     * Waits for the failure layout and returns its text. After a timeout it returns whatever text
     * is there, so the assertion shows the mismatch.
     */
    private fun FinAppHomeActivity.failure(): String {
        idleUntil { getAppHost().loadingLayout().failureLayout.visibility == View.VISIBLE }
        return getAppHost().loadingLayout().failureLayout.text.toString()
    }

    @Test
    fun loadErrorsReachTheScreen() {
        store(install = true)
        val applets = StoreManager.getInstance(app, false).appletStore()
        // Changing the installed record's project type to 1 makes the plain screen reject the
        // applet, with error 11013 and the type in the message.
        applets.saveApplet(applets.getApplet("demo", FinAppletType.RELEASE)!!.also { it.projectType = 1 })

        assertEquals(app.getString(R.string.fin_applet_load_failed, app.getString(R.string.fat_incorrect_project_type, "1"), 11013),
            open().get().failure())
        // The installed applet, one that is not installed, and one whose update is forced all meet the
        // store's licence check, which refuses them.
        applets.saveApplet(applets.getApplet("demo", FinAppletType.RELEASE)!!.also { it.projectType = 0 })
        assertEquals(refused, open().get().failure())
        // "other" was never installed, yet the refusal is the same and its state still reaches the
        // service.
        assertEquals(refused, open("other").get().failure())
        assertEquals("failed:10000", FinAppAIDLService.appletStates["other"])
        assertEquals(refused, open(forceUpdate = true).get().failure())
    }

    @Test
    fun embeddedAppletsAreCheckedRestartedAndEachTornDownOnce() {
        val ids = listOf("demo", "other")
        // Both applets get project type 1 in store.json, the type started inside views here.
        store(install = true, appIds = ids, projectType = 1)
        val applets = StoreManager.getInstance(app, false).appletStore()
        // A plain FragmentActivity whose layout holds one FrameLayout per applet, so each applet
        // gets its own container.
        val controller = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup()
        val activity = controller.get()
        val containers = ids.map { android.widget.FrameLayout(activity) }
        activity.setContentView(android.widget.LinearLayout(activity).apply { containers.forEach { addView(it) } })
        fun request(appId: String) = com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest.fromAppId(FinAppClient.finAppConfig.finStoreConfigs[0].apiServer, appId)
        val callback = object : com.syvonix.lib.applet.sdk.component.ComponentCallback {}
        fun children(index: Int) = (0 until containers[index].childCount).map { containers[index].getChildAt(it) }

        // Each start must return a holder, and ComponentHostManager must then register a host
        // under each app id.
        val holders = ids.indices.map { FinAppClient.appletApiManager.startAppletInView(activity, containers[it], request(ids[it]), callback)!! }
        val hosts = ids.map { ComponentHostManager.getHost(it)!! }
        // Each holder's view is its host's view, placed in the container it was started in.
        assertEquals(hosts.map { it.hostView() }, holders.map { it.view })
        assertEquals(containers, holders.map { it.view.parent })
        // Each component (its project type from the stand-in) meets the licence check, then loads behind it.
        idleUntil { ids.all { FinAppAIDLService.appletStates[it] == "failed:10000" } }
        assertEquals(listOf("failed:10000", "failed:10000"), ids.map { FinAppAIDLService.appletStates[it] })
        // After the refusal each host is loaded from its installed record, in the same way as
        // launched().
        hosts.forEach { it.controller().loadDelegate().loadFromCache(applets.getApplet(it.appId, FinAppletType.RELEASE)!!, it) }
        idleUntil { hosts.all { it.pageWebView != null } }
        assertTrue(hosts.all { it.pageWebView != null })

        // The same applet started again reuses its host; a restart tears it down once and rebuilds it in the same container.
        FinAppClient.appletApiManager.startAppletInView(activity, containers[0], request("demo"), callback)
        assertEquals(hosts[0], ComponentHostManager.getHost("demo"))
        // Cleared so that only calls made by the restart are counted.
        serverCalls.clear()
        hosts[0].restartApplet("demo", "pages/other/other", "a=1")
        assertEquals(1, serverCalls.count { it == "unregisterCallback" })
        val restarted = ComponentHostManager.getHost("demo")!!
        // Identity check: the restart builds a new host rather than reusing the old one.
        assertTrue(restarted !== hosts[0])
        // The container now holds only the new host's view, with no leftover from the old one.
        assertEquals(listOf(restarted.hostView()), children(0))
        assertEquals("pages/other/other", restarted.finAppInfo.startParams.pageURL)

        shadowOf(Looper.getMainLooper()).idle()
        // A new holder wrapping the restarted host's view. It must accept an activity result
        // without failing and then tear the host down.
        val current = com.syvonix.lib.applet.sdk.component.ComponentHolder(restarted.hostView())
        current.onActivityResult(1, android.app.Activity.RESULT_OK, null)
        serverCalls.clear()
        current.destroy()
        assertEquals(1, serverCalls.count { it == "unregisterCallback" })
        // Destroying empties the container and removes the host from ComponentHostManager.
        assertEquals(0, containers[0].childCount)
        assertEquals(null, ComponentHostManager.getHost("demo"))
        // The other applet keeps running in its container until the activity goes.
        assertEquals(hosts[1], ComponentHostManager.getHost("other"))
        assertEquals(listOf(hosts[1].hostView()), children(1))
        controller.pause().stop().destroy()
        // The list was cleared before destroy, so the two unregistrations are one from destroy and
        // one from the activity's own teardown of "other".
        assertEquals(2, serverCalls.count { it == "unregisterCallback" })
        assertEquals(null, ComponentHostManager.getHost("other"))
    }

    @Test
    fun capsuleButtonsToggleTheMoreMenuAndCloseOrGoToTheAppsHandler() {
        val activity = launched()
        val capsule = activity.findViewById<CapsuleView>(R.id.capsuleView)
        val container = activity.getAppHost().hostView() as Host.HostContainer

        // Opening shows the menu. A second tap on the more button hides it once 500 ms of looper
        // time have run.
        activity.openMoreMenu()
        assertEquals(View.VISIBLE, container.moreMenu!!.visibility)
        capsule.moreButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals(View.GONE, container.moreMenu!!.visibility)
        // Without a handler, close finishes the activity.
        capsule.closeButton.performClick()
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)

        // The handler is named by class, so the screen creates its own instance. Clicks therefore
        // land in the companion list, which collects across the whole process.
        FinAppClient.finAppConfig.capsuleHandlerClass = TestCapsuleHandler::class.java.name
        val handled = open().get()
        handled.findViewById<CapsuleView>(R.id.capsuleView).moreButton.performClick()
        handled.findViewById<CapsuleView>(R.id.capsuleView).closeButton.performClick()
        assertEquals(listOf("more demo", "close demo"), TestCapsuleHandler.clicks)
        // With the handler set, neither button builds a menu or finishes the screen; the handler
        // alone receives the clicks.
        assertEquals(null, (handled.getAppHost().hostView() as Host.HostContainer).moreMenu)
        assertTrue(!handled.isFinishing)
    }

    @Test
    fun adaptiveHearsConfigurationChangesTheLoadAndThePageStack() {
        store(install = true)
        lateinit var recorder: RecordingAdaptive
        // The screen's own adaptive logs the load; the recording one stands in for it from here on.
        val controller = open {
            recorder = RecordingAdaptive(it).also { adaptive -> adaptive.hooker.register(adaptive); adaptive.onInitialize() }
            it.adaptive.hooker.unregister(it.adaptive)
            it.adaptive = recorder
        }
        val activity = controller.get()
        val host = activity.getAppHost()
        assertEquals(refused, activity.failure())
        // Each retry that fails again shows the failure anew.
        repeat(2) {
            host.loadingLayout().update(true, true)
            idleUntil { host.loadingLayout().failureLayout.visibility == View.GONE }
            host.controller().loadDelegate().loadNormal(host)
            assertEquals(refused, activity.failure())
        }
        // Three changes in one configuration. Landscape is reported as orientation 2, then the ui
        // mode, then the width 600, each followed by one "config" event.
        controller.configurationChange(android.content.res.Configuration(activity.resources.configuration).apply {
            orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE
            uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES or android.content.res.Configuration.UI_MODE_TYPE_NORMAL
            smallestScreenWidthDp = 600
        })
        // Loading from cache adds "loading success". The restart then adds "reset", "config" and
        // "replaced". finish and destroy add "release".
        host.controller().loadDelegate().loadFromCache(StoreManager.getInstance(app, false).appletStore().getApplet("demo", FinAppletType.RELEASE)!!, host)
        idleUntil { host.isLaunched() }
        host.restartApplet("demo", "pages/index/index", null)
        idleUntil { "replaced" in recorder.events }
        activity.finish()
        controller.destroy()

        assertEquals(listOf("loading start", "loading error", "loading error", "orientation 2", "uiMode", "width 600", "config",
            "loading success", "reset", "config", "replaced", "release"), recorder.events)
        // The log under the MainAdaptive tag holds only the four loading hooks, in the same order
        // as the recorder's loading events.
        assertEquals(listOf("onAppletLoadingStart", "onAppletLoadingError", "onAppletLoadingError", "onAppletLoadingSuccess"),
            org.robolectric.shadows.ShadowLog.getLogsForTag("MainAdaptive").map { it.msg })
    }

    /**
     * Idles after the click, so handlers posted by the tap run before the next check.
     */
    private fun View.tap() {
        performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the more menu from the capsule, lets the applet allow forwarding, and gives the new items by id. */
    private fun FinAppHomeActivity.openMoreMenu(): Map<String, View> {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        val container = getAppHost().hostView() as Host.HostContainer
        val shown = container.moreMenu?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvMenuItems)?.adapter
        val asked = page.lastEvaluatedJavascriptCallback
        findViewById<CapsuleView>(R.id.capsuleView).moreButton.performClick()
        if (getAppHost().pageWebView!!.isReady()) {
            idleUntil { page.lastEvaluatedJavascriptCallback !== asked }
            assertEquals("ServiceJSBridge.subscribeHandler(\"onShareAppMessage\", {\"isCheck\":true}, 0)", page.lastEvaluatedJavascript)
            page.lastEvaluatedJavascriptCallback.onReceiveValue("""{"isAllowShareMessage":true}""")
        }
        val list = container.moreMenu!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvMenuItems)
        idleUntil { list.adapter != null && list.adapter !== shown && list.childCount > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        return (0 until list.childCount).map { list.getChildAt(it) }.associateBy { it.tag as String }
    }

    @Test
    fun moreMenuShowsTheBuiltInItemsAndEachDoesItsJob() {
        // With no host handler, the menu holds only built-in items.
        FinAppClient.appletApiManager.moreMenuItemsHandler = null
        val activity = launched()
        val host = activity.getAppHost()
        // Finishes the page by hand. The test then waits until the manager has a favorite state
        // for the user, since the favorite item depends on it.
        host.pageWebView!!.let { it.webViewClient.onPageFinished(it, it.url) }
        idleUntil { AppletFavoriteManager.instance.isFavorite("user-1", "demo") != null }

        // Each item is tapped in the menu opened anew, as a user would.
        fun tap(id: String) = activity.openMoreMenu().getValue(id).tap()
        val items = activity.openMoreMenu()
        assertEquals(listOf("internalShare", "internalForward", "internalSetting", "internalRestart", "internalFavorite",
            "internalAddToDesktop", "internalFeedback", "internalClearCache"), items.keys.toList())
        items.getValue("internalShare").tap()
        // Share calls the page's onShareAppMessage with from "menu" and adds an applet_share
        // report.
        assertTrue(activity.page.lastEvaluatedJavascript.contains("onShareAppMessage\", {\"from\":\"menu\""))
        assertEquals("applet_share", eventRecorder.reports.last().api_name)
        tap("internalForward")
        assertTrue(activity.page.lastEvaluatedJavascript.contains("\"target\":\"forward\",\"path\":\"pages\\/index\\/index\""))
        tap("internalSetting")
        val scopes = app.getSharedPreferences(AppletSettingActivity.scopePreferences("demo"), 0)
        // A granted scope is stored first, so tapping its row in the setting screen must turn it
        // off.
        scopes.edit().putBoolean("scope.userLocation", true).commit()
        // The setting screen is built from the intent the menu item started.
        val setting = Robolectric.buildActivity(AppletSettingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        setting.window.decorView.findViewWithTag<View>("scope.userLocation").performClick()
        assertEquals(false, scopes.getBoolean("scope.userLocation", true))
        activity.openMoreMenu()
        (host.hostView() as Host.HostContainer).moreMenu!!.findViewById<View>(R.id.rlAboutApplet).tap()
        val about = Robolectric.buildActivity(AboutAppletActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val aboutText = about.window.decorView.let { root -> (root.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup) }
        assertEquals(listOf("demo app", app.getString(R.string.fin_applet_about_version, "1.0.0"), "About demo"),
            (0 until aboutText.childCount).map { (aboutText.getChildAt(it) as android.widget.TextView).text.toString() })
        tap("internalFeedback")
        assertEquals(FeedbackActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        tap("internalAddToDesktop")
        // Adding to the desktop pins one shortcut with id applet_demo.
        assertEquals(listOf("applet_demo"), app.getSystemService(android.content.pm.ShortcutManager::class.java).pinnedShortcuts.map { it.id })
        tap("internalFavorite")
        idleUntil { AppletFavoriteManager.instance.isFavorite("user-1", "demo") == true }
        assertEquals(true, AppletFavoriteManager.instance.isFavorite("user-1", "demo"))
        // Once the applet is a favorite, the menu offers internalCancelFavorite in place of
        // internalFavorite.
        tap("internalCancelFavorite")
        idleUntil { AppletFavoriteManager.instance.isFavorite("user-1", "demo") == false }
        assertEquals(false, AppletFavoriteManager.instance.isFavorite("user-1", "demo"))
        // Debug shows for a build that is not a release; its item says what a tap does.
        host.finAppInfo.appType = "trial"
        tap("internalOpenDebug")
        assertTrue(AppletDebugManager(app, "demo").isEnable)
        tap("internalCloseDebug")
        assertTrue(!AppletDebugManager(app, "demo").isEnable)

        val page = host.pageWebView
        // Restart must replace the web view.
        tap("internalRestart")
        assertTrue(host.pageWebView !== page)

        tap("internalClearCache")
        // Clearing the cache asks for confirmation. The positive button finishes the screen and
        // drops "demo" from the used applets.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).tap()
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertTrue(FinAppClient.appletApiManager.usedApplets.none { it.id == "demo" })
    }

    @Test
    fun hostAppsItemsJoinTheMenuAndMenuV2KeepsOnlyThoseItListsInItsOrder() {
        val clicks = mutableListOf<String>()
        // A COMMON item is handled by the host app through this handler. An ON_MINI_PROGRAM item
        // is sent to the page as script.
        FinAppClient.appletApiManager.moreMenuItemsHandler = object : MoreMenuItemsHandler {
            override fun getRegisteredMoreMenuItems(appId: String) = listOf(
                MoreMenuItem("hostItem", "Host item", type = MoreMenuType.COMMON), MoreMenuItem("appItem", "App item", type = MoreMenuType.ON_MINI_PROGRAM))

            override fun onRegisteredMoreMenuItemClicked(appId: String, url: String?, menuId: String, appInfo: JSONObject) {
                clicks.add("$menuId ${appInfo.getString("appId")} ${appInfo.optString("userId")}")
            }
        }
        val activity = launched()
        val items = activity.openMoreMenu()
        assertEquals(listOf("hostItem", "appItem"), items.keys.take(2))
        items.getValue("hostItem").tap()
        idleUntil { clicks.isNotEmpty() }
        // The handler gets the item id and the applet info JSON, which carries the app id and the
        // user id.
        assertEquals(listOf("hostItem demo user-1"), clicks)
        items.getValue("appItem").tap()
        assertTrue(activity.page.lastEvaluatedJavascript.contains("{\"menuId\":\"appItem\",\"path\":\"pages\\/index\\/index\""))

        // A second launch in a new store. app.json lists a menuInfoV2, and menu style 2 is set
        // before the screen opens.
        val v2 = launched(APPLET + ("app.json" to """{"pages":["pages/index/index"],"menuInfoV2":{"list":[{"id":"appItem","name":"Renamed"}]}}""")) {
            FinAppClient.finAppConfig.uiConfig.setMoreMenuStyle(2)
        }
        val v2Items = v2.openMoreMenu()
        assertEquals("appItem", v2Items.keys.first())
        assertEquals("Renamed", (v2Items.getValue("appItem") as android.widget.TextView).text)
        // Under style 2, only the ids in menuInfoV2 are shown, under the names it gives, so the
        // host's COMMON item drops out.
        assertTrue("hostItem" !in v2Items)
    }

    @Test
    fun screenRecordsTheLaunchAndEachHideAndShow() {
        store(install = true)
        // The recorder is shared, so only reports added after this point are checked.
        val before = eventRecorder.reports.size
        val controller = open()
        val host = controller.get().getAppHost()
        idleUntil { FinAppAIDLService.appletStates["demo"] == "failed:10000" }
        host.controller().loadDelegate().loadFromCache(StoreManager.getInstance(app, false).appletStore().getApplet("demo", FinAppletType.RELEASE)!!, host)
        idleUntil { host.isLaunched() }
        controller.pause().resume()

        val reports = eventRecorder.reports.drop(before)
        // Launch is reported once the applet loads. The pause and the resume add the hide and show
        // reports.
        assertEquals(listOf("applet_launch", "applet_hide", "applet_show"), reports.map { it.api_name })
        assertEquals(host.getStoreConfig().apiServer, reports[0].api_url)
        assertEquals("1.0.0", reports[0].basic_pack_version)
    }

    @Test
    fun pageScriptCallsReachTheApisAndTheirResultsComeBackWithTheCallbackId() {
        val activity = launched()
        // The interface the page's script uses to call native APIs.
        val core = activity.page.getJavascriptInterface("FinChatJSCore") as FinPageWebView.JSCore

        core.invokeHandler("sm4Encrypt", """{"plainText":"hello"}""", "cb1")
        idleUntil { activity.page.lastEvaluatedJavascript != null }
        // The expected ciphertext comes from the SDK core manager, so equality ties sm4Encrypt to
        // that encoding. invokeHandler answers through invokeCallbackHandler with the callback id;
        // invokeSync returns the same JSON directly.
        val result = """{"result":"${SdkCoreHolder.getSdkCoreManager().encodeContentBySM("hello")}","errMsg":"sm4Encrypt:ok"}"""
        assertEquals("FinChatJSBridge.invokeCallbackHandler(\"cb1\", $result)", activity.page.lastEvaluatedJavascript)
        assertEquals(result, core.invokeSync("sm4Encrypt", """{"plainText":"hello"}"""))

        // Missing plainText and an unknown API both come back as fail messages under their
        // callback ids.
        core.invokeHandler("sm4Encrypt", "{}", "cb2")
        idleUntil { activity.page.lastEvaluatedJavascript.contains("cb2") }
        assertTrue(activity.page.lastEvaluatedJavascript.endsWith("{\"errMsg\":\"sm4Encrypt:fail plainText is empty\"})"))
        core.invokeHandler("noSuchApi", "{}", "cb3")
        idleUntil { activity.page.lastEvaluatedJavascript.contains("cb3") }
        assertTrue(activity.page.lastEvaluatedJavascript.contains("noSuchApi:fail api not found"))
    }

    @Test
    fun userKeyComesFromTheStoreAndIsKeptUntilItExpires() {
        val activity = launched()
        val core = activity.page.getJavascriptInterface("FinChatJSCore") as FinPageWebView.JSCore
        // Calls the API and parses the JSON passed after the callback id in the last evaluated
        // script.
        fun key(callbackId: String): JSONObject {
            core.invokeHandler("getLatestUserKey", "{}", callbackId)
            idleUntil { activity.page.lastEvaluatedJavascript?.contains(callbackId) == true }
            return JSONObject(activity.page.lastEvaluatedJavascript.substringAfter(", ").removeSuffix(")"))
        }

        val first = key("k1")
        assertEquals("getLatestUserKey:ok", first.getString("errMsg"))
        assertEquals(32, first.getString("encryptKey").length)
        assertEquals(first.getString("encryptKey"), key("k2").getString("encryptKey"))
        // The second call gets the same key, and the server saw one key request, so the key was
        // served from the kept copy.
        assertEquals(1, fixture!!.server.requests.count { it.endsWith("/user/crypto-key") })
    }

    @Test
    fun localInterfaceAppletAsksTheHostAppForItsKey() {
        // Nothing is installed, because a local-interface applet gets its key from the host app's
        // handler.
        store(install = false)
        FinAppClient.finAppConfig.localInterfaceAppletHandlerClass = TestLocalInterfaceHandler::class.java.name
        val host = open("local", "LOCAL_INTERFACE").get().getAppHost()
        var answer: JSONObject? = null
        CryptoApi(host).invoke("getLatestUserKey", JSONObject(), object : ICallback {
            override fun onSuccess(result: JSONObject?) { answer = result }
            override fun onFail(result: JSONObject?) { answer = result }
        })
        // The assertion follows without idling, so the handler's answer must arrive before invoke
        // returns.
        assertEquals("local-key-for-local", answer!!.getString("encryptKey"))
    }

    @Test
    fun mainProcessCallsIntoTheHostThroughItsCallback() {
        val activity = launched()
        // The service holds the callback the screen registered for "demo".
        val callback = FinAppAIDLService.getAppletCallback("demo")!!
        val main = FinAppAIDLService.mainProcess
        val results = mutableListOf<String?>()
        val collect = object : IStringCallback.Stub() {
            override fun onSuccess(result: String?) { results.add(result) }
        }

        assertEquals("demo", JSONObject(callback.finAppInfoJson).getString("appId"))
        // Script sent from the main process reaches the page's web view as is.
        callback.evaluateJavascript(main, "1+1", collect)
        idleUntil { activity.page.lastEvaluatedJavascript == "1+1" }
        assertEquals("1+1", activity.page.lastEvaluatedJavascript)
        callback.notifyServiceEvent(main, "onShow", "{}")
        idleUntil { activity.page.lastEvaluatedJavascript != "1+1" }
        // A service event becomes a subscribeHandler call with the event name, its data and 0.
        assertEquals("ServiceJSBridge.subscribeHandler(\"onShow\", {}, 0)", activity.page.lastEvaluatedJavascript)

        callback.updateUserInfo("user-2", "channel-2", null, null)
        // Updating user info rewrites the userId inside the config JSON held in the screen's
        // intent.
        assertEquals("user-2", JSONObject(activity.intent.getStringExtra("finAppConfig")!!).getString("userId"))

        // A start at 100 and an end at 350 under the same name make one entry lasting 250.
        callback.tracePerformance("start", """{"name":"load","startTime":100}""")
        callback.tracePerformance("end", """{"name":"load","startTime":350}""")
        callback.getPerformanceList(collect)
        val performance = JSONArray(results.last()).getJSONObject(0)
        assertEquals("load", performance.getString("name"))
        assertEquals(250, performance.getLong("duration"))

        // Closing from the main process finishes the screen.
        callback.closeApplet(main)
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }
}

/** The host app's local-interface handler, as a host app that serves local applets hands it in. */
class TestLocalInterfaceHandler : LocalInterfaceAppletHandler {
    /**
     * Both framework calls fail with -1, so only callInterface can succeed.
     */
    override fun getFrameworkInfo(context: Context, request: LocalInterfaceFinAppletRequest, callback: FinSimpleCallback<FetchFrameworkInfo>) =
        callback.onError(-1, "no framework")

    override fun downloadFramework(context: Context, request: LocalInterfaceFinAppletRequest, info: FetchFrameworkInfo, file: File,
                                   callback: FinSimpleCallback<String>) = callback.onError(-1, "no framework")

    /**
     * Ignores the interface name. It builds the key from the request's app id and sets expireTime
     * to Long.MAX_VALUE.
     */
    override fun callInterface(context: Context, request: LocalInterfaceFinAppletRequest, name: String, callback: FinSimpleCallback<String>) =
        callback.onSuccess("""{"encryptKey":"local-key-for-${request.appId}","iv":"iv","version":"1","expireTime":${Long.MAX_VALUE}}""")
}

/** A host app's capsule handler that only records the clicks. */
class TestCapsuleHandler : CapsuleHandler() {
    /**
     * Only records the click; it neither shows the menu nor finishes the screen.
     */
    override fun onMoreButtonClick(context: Context, appId: String, handler: MoreButtonClickHandler) { clicks.add("more $appId") }

    override fun onCloseButtonClick(context: Context, appId: String, handler: CloseButtonClickHandler) { clicks.add("close $appId") }

    companion object {
        /**
         * Kept in the companion, because the screen creates the handler itself and the test reads
         * the clicks without holding that instance.
         */
        val clicks = mutableListOf<String>()
    }
}

/** The screen's adaptive, recording its hooks. */
class RecordingAdaptive(activity: FinAppHomeActivity) : MainAdaptive(activity) {
    /**
     * Hooks are appended in the order the screen calls them, which the adaptive test compares as a
     * whole list.
     */
    val events = mutableListOf<String>()

    override fun onAppletLoadingStart() { events.add("loading start") }
    override fun onAppletLoadingError() { events.add("loading error") }
    override fun onAppletLoadingSuccess() { events.add("loading success") }
    /**
     * Only the new orientation is recorded, so landscape shows as "orientation 2".
     */
    override fun onOrientationChanged(newOrientation: Int, oldOrientation: Int) { events.add("orientation $newOrientation") }
    override fun onUiModeChanged(newUiMode: Int, oldUiMode: Int) { events.add("uiMode") }
    override fun onScreenWidthChanged(newSmallestScreenWidthDp: Int, oldSmallestScreenWidthDp: Int) { events.add("width $newSmallestScreenWidthDp") }
    override fun onAppConfigLoaded(appConfig: AppConfig) { events.add("config") }
    override fun onPagePushed(page: HostView) { events.add("pushed") }
    override fun onPageReplaced(page: HostView) { events.add("replaced") }
    override fun onReset() { events.add("reset") }
    override fun onRelease() { events.add("release") }
}
