/*
 * Runs a game inside one web view held in a FrameLayout. attach() configures the web view,
 * connects its JS bridge to the APIs manager, loads the game frame HTML and adds the view to the
 * container. start() then either injects game.js at once, or first applies game.json and waits for
 * the layout to settle. Requests from the page are served from local files, the stream-load
 * framework file or stream-loaded applet files before falling back to the default loader. Bridge
 * calls come in through the listener, and callbacks and sub-package events go back as JavaScript
 * run in the same web view.
 */
package com.syvonix.lib.applet.main.gamecontainer

import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.jsbridge.JSBridgeListener
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.streamload.config.StreamLoadConfig
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.HandlerUtils
import com.syvonix.lib.applet.utils.ScreenSize
import com.syvonix.lib.applet.utils.StreamLoadUtil
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.HashMap

/**
 * Takes the activity, the app host that supplies configuration, paths and the web view manager,
 * and the APIs manager that executes bridge calls.
 */
class WebViewContainer(
    activity: FinAppHomeActivity, private val appHost: AppHost, private val apisManager: ApisManager
) : BaseGameContainer(activity) {

    private val container = FrameLayout(activity)

    /**
     * Created on first access through the app context's web view manager for this app info, so any
     * method that touches webView triggers the creation, including isAttached().
     */
    val webView: FinPageWebView by lazy {
        appHost.appContext().webViewManager.obtainWebView(appHost.finAppInfo)
    }

    /**
     * Read on every access through getFinAppletContainer() from the base class, not cached.
     */
    private val finContainer: FinAppletContainer
        get() = getFinAppletContainer()

    /**
     * Attached means the web view is already a child of the container. attach() relies on this to
     * run its setup only once.
     */
    override fun isAttached(): Boolean = container.indexOfChild(webView) >= 0

    override fun getContainer(): ViewGroup = container

    override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
        webView.executeJavaScript(script, valueCallback)
    }

    /**
     * Receives calls from page JavaScript. Sync calls return the APIs manager's result directly.
     * Async calls pass this listener along, so the manager can answer through invokeCallback.
     */
    private val bridgeListener = object : JSBridgeListener {

        private val bridgeTag: String = "WebViewContainer"

        override fun getBridgeTag(): String = bridgeTag

        override fun invokeSync(event: String?, jsonParams: String?) =
            apisManager.invokeSync(Event(event, jsonParams))

        override fun invokeCallback(callbackId: String?, result: String?) {
            // callbackId and result are placed into the call unquoted, so result has to be
            // JavaScript text such as JSON.
            webView.executeJSFunction("javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,$result)")
        }

        override fun invokeAsync(event: String?, jsonParams: String?, callbackId: String) {
            apisManager.invokeAsync(Event(event, jsonParams, callbackId), this)
        }


        // Only the game-service-ready event has an effect, which is forwarding to the applet
        // container; every other event, the config update included, does nothing here.
        override fun publish(event: String?, jsonParams: String?, callbackId: String?) {
            when (event) {
                "custom_event_gameServiceReady" -> finContainer.onGameServiceReady()
                "custom_event_gameConfigUpdate" -> {
                }
            }
        }

    }

    /**
     * Called from attach() before the page is loaded, so the bridge and request interception are
     * in place for the first request.
     */
    private fun setupWebView() {
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.setScrollBarEnabled(false, false)
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.javaScriptEnabled = true
        webView.setJSBridge(appHost, bridgeListener)
        webView.webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? {

                val response = FinFileResourceUtil.getFinFileResource(appHost, url)
                if (response != null) {
                    return response
                }
                val appConfig = appHost.appConfig
                val context = activity
                if (url != null && url.startsWith("finfile://")) {
                    return loadFileResponse(File(appConfig.getLocalFileAbsolutePath(context, url)))
                }
                if (url != null) {
                    val frameworkPath =
                        appConfig.getFrameworkDir(context).absolutePath
                    val miniappPath =
                        appConfig.getMiniAppSourcePath(context)
                    val isFrameworkInstalled = StreamLoadUtil.isFrameworkStreamLoad(appHost.finAppInfo, context)
                    // Matching is by substring, so any url that contains the framework directory's
                    // absolute path qualifies.
                    if (url.contains(frameworkPath) && isFrameworkInstalled) {
                        val streamLoadFrameworkFile = appConfig.getStreamLoadFrameworkFile(context)
                        if (streamLoadFrameworkFile.exists() && streamLoadFrameworkFile.length() > 0) {
                            return StreamLoadUtil.loadFrameworkResource(
                                context, url, appConfig
                            )
                        }
                        // If the stream-load framework file is missing or empty, the request falls
                        // back to the default handler even though framework stream loading is on.
                        return super.shouldInterceptRequest(view, url)
                    } else if (url.contains(miniappPath) &&
                        StreamLoadConfig.isEnabled(appHost.appId)
                    ) {
                        return StreamLoadUtil.loadAppletResource(
                            appHost, url, appConfig
                        )
                    }
                    super.shouldInterceptRequest(view, url)
                }
                return super.shouldInterceptRequest(view, url)
            }

            override fun onPageFinished(view: IWebView, url: String?) {
                super.onPageFinished(view, url)
                // Hides the loading layout once the frame page has finished loading.
                appHost.loadingLayout().update(false, false)
            }
        }
    }

    /**
     * Returns a stream over the file with its mime type and UTF-8 encoding. Returns null when the
     * path is not an existing regular file or cannot be opened, which leaves the request to the
     * web view's normal loading.
     */
    private fun loadFileResponse(file: File): WebResourceResponse? {
        if (file.exists() && file.isFile) {
            try {
                val mimeType = FileUtil.getMimeType(file.absolutePath)
                val response =
                    WebResourceResponse(mimeType, "UTF-8", FileInputStream(file))
                // Response headers can only be set from API 21 on, so on older versions the
                // response has none. The headers allow any origin and forbid caching.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val headers: MutableMap<String, String> = HashMap()
                    headers["Access-Control-Allow-Origin"] = "*"
                    headers["Access-Control-Allow-Headers"] = "Content-Type"
                    headers["Cache-Control"] =
                        "no-store, no-cache"
                    response.responseHeaders = headers
                }
                return response
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        } else {
            FLog.e(
                "WebViewContainer",
                "file is not exists:" + file.absolutePath
            )
            return null
        }
        return null
    }

    /**
     * The web view is configured and the lifecycle observer registered before the HTML is loaded.
     * The view is added last, so isAttached() stays false until loading has started.
     */
    override fun attach() {
        if (!isAttached()) {
            setupWebView()
            appHost.lifecycleRegistry.addObserver(lifecycleObserver)
            val appConfig = appHost.appConfig
            val context = activity
            val frameUrl =
                appConfig.getMiniAppSourcePath(context)
            var script: String
            // Prefers the game frame HTML returned by the framework reader. If that is null, it
            // reads the framework's game-frame html file directly, and readText throws if that
            // file is missing.
            var bytes: ByteArray? = appConfig.readFrameworkFile(
                context, "script/game-frame.html"
            )?.toByteArray()
            if (bytes != null) {
                script = String(bytes)
            } else {
                val gameFilePath =
                    appConfig.getFrameworkGameFrameHtml(context)
                script = gameFilePath.readText()
            }
            // The base URL is the mini-app source directory as a file URL with a trailing
            // separator, so relative paths in the HTML resolve against the app's sources.
            val codeCacheFilePath = FileUtil.toFileUrl(frameUrl) + File.separator
            var serviceConfig = com.syvonix.lib.applet.service.ServiceConfigBuilder.build(appHost)
            // Start params, when present, are serialized to JSON and injected into the HTML
            // together with the service config.
            val data = webView.injectHtmlConfig(
                script,
                appHost.finAppInfo.startParams?.let { gson.toJson(it) },
                serviceConfig
            )
            webView.loadDataWithBaseURL(codeCacheFilePath, data, "text/html", "UTF-8", null)
            container.addView(webView)
        }
    }

    /**
     * Passes the host lifecycle on to the web view: pause and resume go straight through, and
     * destroy releases the web view before the adapter's own handling runs.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onDestroy() {
            webView.destroy()
            super.onDestroy()
        }

        override fun onPause() {
            webView.onPause()
        }

        override fun onResume() {
            webView.onResume()
        }
    }

    /**
     * If a game config was applied, injecting game.js waits for the layout: a relayout is posted
     * after 200 ms, and the layout listener watches for screen size changes meanwhile. Otherwise
     * game.js is injected immediately.
     */
    override fun start() {
        if (loadGameConfig()) {
            val configuration = activity.getResources().getConfiguration()
            val initSize = ScreenSize(configuration.screenWidthDp, configuration.screenHeightDp)
            val listener = ConfigChangeListener(initSize)
            container.addOnLayoutChangeListener(listener)
            HandlerUtils.mainHandler().postDelayed(listener.relayout, 200)
        } else {
            injectGameJs()
        }

    }

    /**
     * Returns true only when game.json exists, parses, and is accepted by the applet container. A
     * parse failure or missing file returns false, which makes start() inject game.js right away.
     */
    private fun loadGameConfig(): Boolean {
        // With stream loading on, game.json is first requested through StreamLoadUtil before the
        // local file is checked.
        if (StreamLoadConfig.isEnabled(appHost.appId)) {
            StreamLoadUtil.loadFile(
                appHost, "game.json"
            )
        }
        val gameJsonFile = appHost.appConfig.getGameJsonFile(
            activity
        )
        if (gameJsonFile.exists()) {
            val text = gameJsonFile.readText()
            val gameConfig = try {
                gson.fromJson(text, GameConfig::class.java)
            } catch (t: Throwable) {
                t.printStackTrace()
                return false
            }
            return finContainer.applyGameConfig(gameConfig)
        }
        return false
    }

    private fun injectGameJs() {
        if (StreamLoadConfig.isEnabled(appHost.appId)) {
            StreamLoadUtil.loadFile(
                appHost, "game.js"
            )
        }
        val gameJsFile = appHost.appConfig.getGameJsFile(
            activity
        )
        if (gameJsFile.exists()) {
            // Builds a javascript: URL that calls window.injectHtml on document.body with a script
            // tag whose src is the absolute path of game.js.
            val js = ("javascript:"
                    + "window.injectHtml("
                    + "document.body,"
                    + "{content:'<script charset=" + "\"" + "utf-8" + "\"" + " src=" + "\"" + gameJsFile.getAbsolutePath() + "\"" + "></script>'}"
                    + ")")
            webView.executeJSFunction(js)
            // The applet container is notified only when game.js exists and its injection has been
            // issued.
            finContainer.onGameJsInjected()
        } else {
            FLog.d("WebViewContainer", "injectGameJsWithHtml onSuccess gameJsFile not found")
        }
    }

    /**
     * Injects game.js once the layout has stopped changing. Each layout pass compares the current
     * screen size in dp with the size taken in start(). A different size injects at once; an equal
     * size pushes the injection back by another 100 ms. Example: three passes 40 ms apart with an
     * unchanged size leave a single relayout due 100 ms after the last pass.
     */
    inner class ConfigChangeListener(private val initSize: ScreenSize) :
        View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            val configuration = activity.getResources().getConfiguration()
            val size = ScreenSize(configuration.screenWidthDp, configuration.screenHeightDp)
            // Removing both the listener and the pending runnable keeps game.js from being
            // injected a second time.
            if (size != initSize) {
                container.removeOnLayoutChangeListener(this)
                HandlerUtils.mainHandler().removeCallbacks(relayout)
                injectGameJs()
            } else {
                HandlerUtils.mainHandler().removeCallbacks(relayout)
                HandlerUtils.mainHandler().postDelayed(relayout, 100)
            }
        }

        // 布局稳定后注入game.js
        val relayout = Runnable {
            // Removes the listener before injecting, so a later layout change cannot start a
            // second injection.
            container.removeOnLayoutChangeListener(this)
            injectGameJs()
        }

    }

    /**
     * Sends a sub-package task state change to the page through the
     * onLoadSubPackageTaskStateChange handler.
     */
    override fun onSubPackageState(taskId: Int, moduleName: String, state: String) {
        val params = JSONObject()
            .put("taskId", taskId)
            .put("state", state)
            .put("moduleName", moduleName).toString()
        webView.publishHandler("onLoadSubPackageTaskStateChange", params, 0)
    }

    @Throws(JSONException::class)
    override fun onSubPackageProgress(
        taskId: Int,
        moduleName: String,
        progress: Int,
        totalBytesWritten: Int,
        totalBytesExpectedToWrite: Int
    ) {
        // Progress updates use the same handler with state fixed to progressUpdate, so the page
        // tells them apart by the state field.
        val params = JSONObject()
            .put("taskId", taskId)
            .put("moduleName", moduleName)
            .put("state", "progressUpdate")
            .put("progress", progress)
            .put("totalBytesWritten", totalBytesWritten)
            .put("totalBytesExpectedToWrite", totalBytesExpectedToWrite).toString()
        webView.publishHandler("onLoadSubPackageTaskStateChange", params, 0)
    }

    /**
     * Runs the whole file text as script in the web view. A missing path or a directory is skipped
     * without any message.
     */
    override fun executeJsFile(jsFile: File) {
        if (jsFile.exists() && jsFile.isFile) {
            webView.executeJSFunction(jsFile.readText())
        }
    }

    /**
     * Calls onGet with null right away when the app has no avatar. Otherwise the image loader
     * reports the bitmap, or null on failure.
     */
    override fun loadAvatar(isCircle: Boolean, onGet: (Bitmap?) -> Unit) {
        val appAvatar = appHost.finAppInfo.getAppAvatar()
        if (appAvatar == null || appAvatar.isEmpty()) {
            onGet(null)
            return
        }
        ImageLoader.get(activity).load(appAvatar, AvatarLoadCallback(onGet))
    }

    /**
     * Adapts the image loader's callback to the single function and maps failure to null.
     */
    private class AvatarLoadCallback(private val onGet: (Bitmap?) -> Unit) : BitmapCallback {
        override fun onLoadSuccess(bitmap: Bitmap) {
            onGet(bitmap)
        }

        override fun onLoadFailure() {
            onGet(null)
        }
    }
}
