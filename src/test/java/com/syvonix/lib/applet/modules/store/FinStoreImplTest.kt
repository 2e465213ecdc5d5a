/*
 * Tests the applet store end to end under Robolectric, with a StoreFixture that serves framework
 * and applet zips from a temporary folder. Each test gets its store through storeOf. That helper
 * initialises the SDK with the fixture's config, then takes the first configured store from
 * FinAppClient, so the SDK's global state must be set before any store call. The tests then read
 * what reached the applet store through StoreManager. They cover offline preloading of encrypted
 * zips, batch downloads with version choice and repeats, a signature mismatch, the periodic update
 * check limited to WiFi and to once a day, and checkApplet's licence refusal.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.StoreFixture.Companion.APPLET
import com.syvonix.lib.applet.StoreFixture.Companion.FRAMEWORK
import com.syvonix.lib.applet.StoreFixture.Companion.encryptedZip
import com.syvonix.lib.applet.StoreFixture.Companion.put
import com.syvonix.lib.applet.StoreFixture.Companion.zip
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.DigestUtil
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FinStoreImplTest {
    /**
     * Each test gets fresh folders for fixture roots and offline zips, and they are removed
     * afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * This is a getter rather than a stored value, because Robolectric creates a new application
     * for every test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The applet store is looked up on each access rather than kept, so it follows the running
     * test's application.
     */
    private val applets get() = StoreManager.getInstance(app, false).appletStore()

    /**
     * The config defaults to the fixture's own, and a test can pass an altered copy (such as
     * another secret) before the SDK is initialised.
     */
    private fun storeOf(fixture: StoreFixture, config: FinStoreConfig = fixture.storeConfig()): FinStoreImpl {
        fixture.initSdk(app, config)
        // This only works after initSdk, because the store is found by the first entry of the
        // SDK's configured stores; `!!` fails the test if there is none.
        return FinAppClient.getFinStore(FinAppClient.finAppConfig.finStoreConfigs[0])!!
    }

    /**
     * The return type is Any? because the result is the download list on success and an error
     * string on refusal, as the signature test compares.
     */
    private fun download(store: FinStoreImpl, vararg appIds: String): Any? {
        val result = StoreFixture.result<List<AppletDownLoadInfo>>()
        store.downloadApplets(app, appIds.toList(), true, result.simple)
        return result.get()
    }

    @Test
    fun offlineZipsPreloadTheFrameworkAndInstallTheApplet() {
        val store = storeOf(StoreFixture(tmp.newFolder()))
        // newFile creates the file and delete() frees the path for encryptedZip to write. The
        // outer zip holds framework.json (version 3.0.0) and the inner framework.zip.
        val frameworkZip = encryptedZip(tmp.newFile("offlineFramework.zip").apply { delete() }, DigestUtil.digest("miniprogramframework"), mapOf(
            "framework.json" to """{"data":{"version":"3.0.0","downMd5":"","sequence":2}}""".toByteArray(),
            "framework.zip" to zip(FRAMEWORK)))
        // The applet's inner entry is named after this digest, so the archive holds "<digest>.zip"
        // next to applet.json.
        val appletZipName = DigestUtil.digest("miniprogramdemo")
        val appletZip = encryptedZip(tmp.newFile("offlineMiniprogram.zip").apply { delete() }, appletZipName, mapOf(
            "applet.json" to """{"version":"1.2.0","name":"Demo"}""".toByteArray(),
            "$appletZipName.zip" to zip(APPLET)))

        // This blocks until the preload callback answers, then the version is checked against
        // 3.0.0 from framework.json and the unpacked framework is looked up under the store's
        // name.
        val framework = StoreFixture.result<FrameworkInfo>().also { store.preloadFramework(app, store.finStoreConfig.apiServer, frameworkZip.path, it) }.get()
        assertEquals("3.0.0", (framework as FrameworkInfo).version)
        assertTrue(StorageUtil.isFrameworkExists(app, store.finStoreConfig.storeName, "3.0.0"))
        // A successful applet preload reports an empty message, and it takes the framework info
        // just returned.
        assertEquals("", StoreFixture.result<String>().also { store.preloadApplet(app, "demo", framework, appletZip.path, it) }.get())

        val installed = applets.getApplet("demo", FinAppletType.RELEASE)!!
        assertEquals("1.2.0", installed.version)
        assertEquals("3.0.0", installed.frameworkVersion)
        // The install path has the layout appId/release/version_md5/appId.zip, for example
        // demo/release/1.2.0_<fileMd5>/demo.zip.
        assertTrue(installed.path.endsWith("demo/release/1.2.0_${installed.fileMd5}/demo.zip"))
        // The archive is also unpacked beside the zip, into a source folder.
        assertTrue(File(File(installed.path).parentFile, "source/pages/index/index.html").isFile)
        // Preloading also records the applet as used.
        assertEquals("demo", FinAppClient.appletApiManager.getUsedApplet("demo")!!.id)
    }

    @Test
    fun batchDownloadInstallsEachAppletOnceAndFindsItAgain() {
        val store = storeOf(StoreFixture(tmp.newFolder().apply {
            put("framework/1.0.0.zip", zip(FRAMEWORK))
            put("applets/demo/4.9.0.zip", zip(APPLET))
            put("applets/demo/4.10.0.zip", zip(APPLET))
            put("applets/split/2.0.0/__APP__.zip", zip(APPLET))
            put("applets/split/2.0.0/sub.zip", zip(mapOf("sub/page.html" to "<p>sub</p>")))
        }))

        // "missing" has no zip in the fixture and does not appear in the result, while the two
        // that exist each appear once, in request order.
        assertEquals(
            listOf(AppletDownLoadInfo("demo", true, true), AppletDownLoadInfo("split", true, true)),
            download(store, "demo", "split", "missing"))
        val demo = applets.getApplet("demo", FinAppletType.RELEASE)!!
        // 4.10.0 wins over 4.9.0, so versions are compared by number: compared as text, "4.9.0"
        // would sort after "4.10.0".
        assertEquals("4.10.0", demo.version)
        assertTrue(File(demo.path).isFile)
        // The split applet's path is a folder holding __APP__.zip, with its sub package served
        // beside it.
        assertTrue(File(applets.getApplet("split", FinAppletType.RELEASE)!!.path, "__APP__.zip").isFile)

        // Asking again for an installed applet still lists it, but its last flag is now false.
        assertEquals(listOf(AppletDownLoadInfo("demo", true, false)), download(store, "demo"))
    }

    @Test
    fun batchSignedWithAnotherSecretIsRefusedWithTheStoresError() {
        val fixture = StoreFixture(tmp.newFolder().apply { put("applets/demo/1.0.0.zip", zip(APPLET)) })
        // With a secret different from the fixture's, the server rejects the batch's signature.
        val store = storeOf(fixture, fixture.storeConfig().also { it.sdkSecret = "another-secret" })

        // The store's error text is handed back as is, and nothing is installed.
        assertEquals("error 10005 wrong signature", download(store, "demo"))
        assertEquals(null, applets.getApplet("demo", FinAppletType.RELEASE))
    }

    @Test
    fun periodicCheckUpdatesTheAppletsThatChangedAndLeavesTheOthers() {
        val root = tmp.newFolder().apply {
            put("framework/1.0.0.zip", zip(FRAMEWORK))
            put("applets/demo/1.0.0.zip", zip(APPLET))
            put("applets/other/1.0.0.zip", zip(APPLET))
        }
        val first = StoreFixture(root)
        val store = storeOf(first)
        download(store, "demo", "other")
        first.server.stop()
        root.put("applets/demo/1.1.0.zip", zip(APPLET + ("pages/new.html" to "<p>new</p>")))
        // The second server listens on the first one's port, taken from the text after the last
        // colon of apiServer (for example ":8123" gives 8123), so the store's unchanged apiServer
        // reaches it.
        val second = StoreFixture(root, first.apiServer.substringAfterLast(":").toInt())
        // With no WiFi as the active network, this check sends no request at all.
        store.intervalCheckForUpdates()
        assertTrue("no check off WiFi", second.server.requests.isEmpty())
        // Making a connected WiFi network the active one lets the next check go through.
        @Suppress("DEPRECATION")
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))

        store.intervalCheckForUpdates()

        // The update runs off the test thread, so the test polls every 50 ms for up to 20 s.
        val deadline = System.currentTimeMillis() + 20_000
        while (applets.getApplet("demo", FinAppletType.RELEASE)!!.version != "1.1.0" && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertEquals("1.1.0", applets.getApplet("demo", FinAppletType.RELEASE)!!.version)
        assertEquals("1.0.0", applets.getApplet("other", FinAppletType.RELEASE)!!.version)
        // The unchanged applet's zip is never fetched again.
        assertFalse(second.server.requests.any { it.contains("/applets/other/") })
        assertTrue(store.lastIntervalCheckForUpdatesTime > 0)
        val requests = second.server.requests.size
        // The check time has just been recorded, so a third call the same day sends nothing.
        store.intervalCheckForUpdates()
        assertEquals("one check a day", requests, second.server.requests.size)
    }

    @Test
    fun everyCheckIsRefusedByTheLicenceCheck() {
        // The fixture has no applets, and checkApplet is refused by the licence check before any
        // download.
        val store = storeOf(StoreFixture(tmp.newFolder()))
        val failures = mutableListOf<String>()
        // The listener records each failure as "appId code message".
        FinAppClient.finAppManager.addLoadFailListener(FinAppManager.LoadFailListener { appId, code, msg -> failures.add("$appId $code $msg") })
        val results = mutableListOf<Boolean>()

        // One call passes a second id of "demo" and the other an empty one; both are refused the
        // same way.
        store.checkApplet(app, "demo", "demo", 1, "release", R.string.fin_applet_error_code_get_applets_info_failed) { results.add(it) }
        store.checkApplet(app, "demo", "", 1, "release", R.string.fin_applet_error_code_get_applets_info_failed) { results.add(it) }

        assertEquals(listOf(false, false), results)
        val refused = "demo 10000 " + app.getString(R.string.fin_applet_sdk_init_fail)
        // Each refusal reaches the listener once, with code 10000 and the SDK-init failure text.
        assertEquals(listOf(refused, refused), failures)
        // The refusal is also recorded as the last analytics event.
        assertEquals("applet_load_failed", eventRecorder.events.last()["event"])
    }
}
