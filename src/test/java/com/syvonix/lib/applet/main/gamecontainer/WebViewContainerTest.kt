/*
 * Robolectric tests that run a mini-game through the game container from install to its running
 * screen. store() builds a temporary store holding a stream framework with a game frame, installs
 * one applet from it, and binds the screen's IPC service. launched() then opens the home activity,
 * waits for its licence check to fail, and drives the load that follows a passed check. The tests
 * read the shadow WebView to check four things: the loaded frame, the scripts it evaluates, the JS
 * bridge and which URLs its client serves. store() must run before launched(), since the latter
 * reads the SDK config and the installed applet that store() set up.
 */
package com.syvonix.lib.applet.main.gamecontainer

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.StoreFixture.Companion.FRAMEWORK
import com.syvonix.lib.applet.StoreFixture.Companion.put
import com.syvonix.lib.applet.StoreFixture.Companion.streamPackage
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.PageProcess
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.utils.AppPathUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Native graphics give real bitmap encoding and decoding, which the avatar's width check relies
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebViewContainerTest {
    /**
     * Each store() call takes a fresh folder from this rule, so tests share no files.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * use closes the ZipOutputStream before toByteArray, which writes the archive's central
     * directory; bytes taken before the close would not form a complete zip.
     */
    private fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
    }.toByteArray()

    /** A mini-game: game.js, with game.json asking for landscape (and no app.json, which a game needs none of). */
    private val game = mapOf(
        "game.json" to """{"deviceOrientation":"landscape"}""",
        "game.js" to "var game = true;"
    )

    /** The store stand-in with a stream framework holding the game frame, and one game installed; the screen's service bound. */
    private fun store(appId: String, files: File.() -> Unit): StoreFixture {
        // The framework package adds a game frame page and engine.js to FRAMEWORK's entries; the
        // caller's block then writes the applet's own files into the same root.
        val fixture = StoreFixture(tmp.newFolder().apply {
            put("framework/1.0.0.ftpkg", streamPackage(FRAMEWORK + mapOf(
                "script/game-frame.html" to "<html><head></head><body>game frame</body></html>", "script/engine.js" to "var engine = 1;")))
            files()
        })
        // The SDK is initialised against the fixture before the store is asked for, and launched()
        // later reads the config this sets.
        fixture.initSdk(app)
        val result = StoreFixture.result<List<AppletDownLoadInfo>>()
        // result.get() waits for the callback, and exactly one entry for appId with both flags
        // true must come back.
        FinAppClient.getFinStore(fixture.storeConfig())!!.downloadApplets(app, listOf(appId), true, result.simple)
        assertEquals(listOf(AppletDownLoadInfo(appId, true, true)), result.get())
        // Robolectric runs no real binding, so the binder from a created FinAppAIDLService is
        // registered for that component and handed to whoever binds it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java),
            Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(Intent()))
        return fixture
    }

    /** Opens the game's screen, whose licence check refuses it, then takes the step after a passed check. */
    private fun launched(appId: String): FinAppHomeActivity {
        // A release-type info on the first store config, sent to the activity as JSON.
        val info = FinAppInfo().also {
            it.appId = appId
            it.appType = "release"
            it.finStoreConfig = FinAppClient.finAppConfig.finStoreConfigs[0]
        }
        val intent = Intent(app, FinAppHomeActivity::class.java)
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO, gson.toJson(info))
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_CONFIG, gson.toJson(FinAppClient.finAppConfig))
        // setup() runs the activity through create, start and resume.
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
        val host = activity.getAppHost()
        // Waits until the failure layout shows 10000, the refusal the doc comment describes,
        // before forcing the load.
        idleUntil { host.loadingLayout().failureLayout.text.contains("10000") }
        // Loads the installed release applet straight from the store, bypassing the refused check.
        host.controller().loadDelegate().loadFromCache(StoreManager.getInstance(app, false).appletStore().getApplet(appId, FinAppletType.RELEASE)!!, host)
        idleUntil { host.isLaunched() }
        return activity
    }

    /**
     * Runs the main looper and sleeps 20 ms per round so background threads can progress; after 20
     * s it gives up silently, so a condition never met shows up as the caller's next assertion
     * failing.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The cast throws if the host's game container is not a WebViewContainer.
     */
    private val FinAppHomeActivity.game get() = getAppHost().gameContainer as WebViewContainer

    @Test
    fun gameOpensInTheGameContainerWithItsFrameAndServesItsFiles() {
        // The icon is a real 16x16 PNG, so loadAvatar at the end can decode it and report its
        // width.
        store("game") {
            put("applets/game/1.0.0.ftpkg", streamPackage(game))
            put("applets/game/icon.png", ByteArrayOutputStream().also {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray())
        }
        val activity = launched("game")
        val host = activity.getAppHost()
        val web = shadowOf(activity.game.webView)
        // The applet's source directory, which is both the frame's base URL and the folder game.js
        // is loaded from.
        val source = File(host.appConfig.getMiniAppSourcePath(activity))

        // attach: the framework's game frame with the injected config, on the applet's source; no page.
        assertNull(host.pageWebView)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("<body>game frame</body>"))
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("window.__ext_user_info = {\"apiServer\""))
        assertEquals("file://$source/", web.lastLoadDataWithBaseURL.baseUrl)
        // The page on its file base may read the game's files, but not other origins.
        assertFalse(activity.game.webView.settings.allowUniversalAccessFromFileURLs)
        // start: game.json turns the screen; game.js is injected once the layout is stable.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // The main looper is paused, so advancing its clock by a second lets delayed tasks, such
        // as the game.js injection, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("javascript:window.injectHtml(document.body,{content:'<script charset=\"utf-8\" src=\"$source/game.js\"></script>'})",
            web.lastEvaluatedJavascript)

        // The game's bridge reaches the APIs; its service's readiness completes the game's start.
        val core = web.getJavascriptInterface("FinChatJSCore") as FinPageWebView.JSCore
        // A sync call returns its JSON result directly, with errMsg of the form "name:ok".
        assertEquals("sm4Encrypt:ok", JSONObject(core.invokeSync("sm4Encrypt", """{"plainText":"hi"}""")).getString("errMsg"))
        // An async call reports back through invokeCallbackHandler with the given id, here 7, and
        // an empty plainText gives a fail message.
        core.invokeHandler("sm4Encrypt", "{}", "7")
        assertEquals("javascript:ServiceJSBridge.invokeCallbackHandler(7,{\"errMsg\":\"sm4Encrypt:fail plainText is empty\"})",
            web.lastEvaluatedJavascript)
        // Publishing the game service's ready event is what sets the pending-start flag on the
        // PageProcess.
        core.publishHandler("custom_event_gameServiceReady", "{}", null)
        assertTrue(PageProcess.get(activity).isGamePendingStartInitCompleted)

        // finfile:// user data and temporary files, the stream framework and the stream applet's files are served.
        fun served(url: String) = web.webViewClient.shouldInterceptRequest(activity.game.webView, url)?.data?.reader()?.readText()
        File(host.appConfig.getUserDataPath(activity), "save.txt").apply { parentFile!!.mkdirs(); writeText("saved") }
        File(host.appConfig.getMiniAppTempPath(activity), "tmp_1.txt").apply { parentFile!!.mkdirs(); writeText("temp") }
        assertEquals("saved", served("finfile://usr/save.txt"))
        assertEquals("temp", served("finfile://tmp_1.txt"))
        // A file URI inside the framework directory is answered with engine.js from the stream
        // framework package.
        assertEquals("var engine = 1;", served(File(host.appConfig.getFrameworkDir(activity), "script/engine.js").toURI().toString()))
        // With the extracted game.js deleted, the answer must come from the stream applet package
        // itself.
        File(source, "game.js").delete()
        assertEquals("var game = true;", served("file://$source/game.js"))

        var avatar: Bitmap? = null
        activity.game.loadAvatar(true) { avatar = it }
        idleUntil { avatar != null }
        assertEquals(16, avatar!!.width)
    }

    @Test
    fun gameApisLoadFontsMeasureLinesAndLoadSubpackagesFromTheStore() {
        // A real TrueType font from the test resources, so loadFontSync has something it can
        // parse.
        val font = javaClass.classLoader!!.getResourceAsStream("fonts/ArbutusSlab-Regular.ttf")!!.readBytes()
        // Fixed seed for reproducible bytes; random data does not compress, so stage2.zip stays
        // about 100 KB.
        val random = Random(1)
        store("subgame") {
            // The main package is a plain zip with the game, a real font, and a text file named
            // .ttf that must be rejected.
            put("applets/subgame/1.0.0/__APP__.zip", zip(game.mapValues { it.value.toByteArray() } + ("fonts/slab.ttf" to font) +
                ("fonts/text.ttf" to "no font".toByteArray())))
            put("applets/subgame/1.0.0/stage2.zip", zip(mapOf("game.js" to "var stage2 = true;".toByteArray(),
                "noise.bin" to ByteArray(100_000).also { random.nextBytes(it) })))
        }
        val activity = launched("subgame")
        val web = shadowOf(activity.game.webView)
        val core = web.getJavascriptInterface("FinChatJSCore") as FinPageWebView.JSCore

        assertEquals("slab", JSONObject(core.invokeSync("loadFontSync", """{"path":"fonts/slab.ttf"}""")).getString("data"))
        assertEquals("loadFontSync:fail path not found", JSONObject(core.invokeSync("loadFontSync", "{}")).getString("errMsg"))
        assertEquals("loadFontSync:fail Font file is not a font",
            JSONObject(core.invokeSync("loadFontSync", """{"path":"fonts/text.ttf"}""")).getString("errMsg"))
        // Line height for the loaded family at a font size, read from the sync call's data field.
        fun lineHeight(size: Int) =
            JSONObject(core.invokeSync("getTextLineHeight", """{"fontFamily":"slab","fontSize":$size}""")).getDouble("data")
        assertTrue(lineHeight(16) > 16)
        // Doubling the size, 16 to 32, must double the line height within 1 pixel.
        assertEquals(2 * lineHeight(16), lineHeight(32), 1.0)

        core.invokeHandler("createLoadSubPackageTask", """{"moduleName":"stage2"}""", "3")
        // The callback is "...(3,{...})": the text after "(3," minus the closing bracket is the
        // JSON holding loadTaskId.
        val taskId = JSONObject(web.lastEvaluatedJavascript.substringAfter("(3,").removeSuffix(")")).getInt("loadTaskId")
        // Each script the game is sent, in order, until the subpackage's state is final.
        val scripts = mutableListOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        // One task runs at a time so each evaluated script is seen before the next replaces it;
        // !== compares identity, so the same string is not recorded twice but a new equal one is.
        while (scripts.none { it.contains("\"state\":\"success\"") } && System.currentTimeMillis() < deadline) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            web.lastEvaluatedJavascript?.takeIf { it !== scripts.lastOrNull() }?.let { scripts.add(it) }
        }
        val prefix = "ServiceJSBridge.subscribeHandler(\"onLoadSubPackageTaskStateChange\", "
        // Each state event is the prefix, a JSON object and ", 0)"; stripping both ends leaves the
        // object.
        val states = scripts.filter { it.startsWith(prefix) }.map { JSONObject(it.removePrefix(prefix).removeSuffix(", 0)")) }
        assertTrue(states.all { it.getInt("taskId") == taskId && it.getString("moduleName") == "stage2" })
        assertTrue(states.any { it.getString("state") == "progressUpdate" && it.getInt("progress") in 1..100 })
        assertEquals("success", states.last().getString("state"))
        // The subpackage is in the applet's source, and its game.js ran before its success was told.
        assertEquals("var stage2 = true;", scripts[scripts.size - 2])
        assertTrue(File(activity.getAppHost().appConfig.getMiniAppSourcePath(activity), "stage2/noise.bin").isFile)
    }

    @Test
    fun sdkStartFetchesJ2V8FromTheSettingsServerAndInstallsIt() {
        // Each ABI's zip holds a libj2v8.so whose content is the ABI name, so the installed
        // library shows which zip was fetched.
        val abis = listOf("x86_64", "x86", "armeabi-v7a", "arm64-v8a")
        // The server listens on the port of the SDK's CDN URL resource, so the SDK's own fetch
        // reaches it.
        val cdn = StoreFixture(tmp.newFolder().apply {
            abis.forEach { put("sdk/j2v8/$it.zip", zip(mapOf("libj2v8.so" to it.toByteArray()))) }
        }, Uri.parse(app.getString(R.string.fin_sdk_cdn_url)).port)
        try {
            cdn.initSdk(app)
            val lib = File(AppPathUtils.getJ2V8LibPath(app), "libj2v8.so")
            idleUntil { lib.isFile && lib.length() > 0 }
            // single() also asserts that exactly one j2v8 zip was requested.
            val fetched = cdn.server.requests.single { it.startsWith("GET /files/sdk/j2v8/") }
            // The ABI name in the requested zip's file name must equal the installed library's
            // content.
            assertEquals(fetched.substringAfterLast("/").removeSuffix(".zip"), lib.readText())
            assertTrue(File(AppPathUtils.getJ2V8DownloadPath(app), "j2v8Downloaded").isFile)
        } finally {
            cdn.server.stop()
        }
    }
}
