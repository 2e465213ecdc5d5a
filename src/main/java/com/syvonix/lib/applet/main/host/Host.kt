package com.syvonix.lib.applet.main.host

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IFinAppProcess
import com.syvonix.lib.applet.jsbridge.JSBridgeListener
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.main.callback.FinAppletEventCallback
import com.syvonix.lib.applet.main.controller.AppContext
import com.syvonix.lib.applet.main.controller.AppletController
import com.syvonix.lib.applet.main.loader.AppletLoader
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.MoreMenuController
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.service.WebViewScriptInjector
import com.syvonix.lib.applet.service.localinterface.LocalInterfaceHandlerLoader
import org.json.JSONObject
import java.io.File

/**
 * A host of one applet in an activity: its view, its load, its page and the JS APIs the page calls,
 * and what the main process asks of it over the AIDL link.
 */
abstract class Host(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    singleTask: Boolean,
    singleProcess: Boolean,
    extensionApiWhiteList: List<String>?,
    error: Error?
) : HostBase(activity, finAppInfo, singleTask, singleProcess, extensionApiWhiteList, error), FinAppletEventCallback {

    /**
     * Page and view work asked for by bridge and main-process calls is posted through this, so it
     * runs on the main thread.
     */
    protected val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Made on first use. The container points back to this host so findHostFromParent can reach it
     * from any view inside.
     */
    private val hostContainer by lazy { HostContainer(activity).also { it.host = this } }
    private val controller by lazy { AppletController(this) }
    private val appContext by lazy { AppContext(this) }
    /**
     * Kept as a Lazy so onDestroy can check isInitialized, and does not make an ApisManager only
     * to destroy it.
     */
    private val apisLazy = lazy { ApisManager(activity, this) }
    val apisManager by apisLazy

    /** The page of the loaded applet. */
    var pageWebView: FinPageWebView? = null
        private set
    private var mainProcess: IFinAppProcess? = null
    private var resultCallback: ValueCallback<String>? = null
    /**
     * Once set, canReuse returns false.
     */
    private var appInfoUpdated = false
    private val appConfigReadyListeners = mutableListOf<OnAppConfigReadyListener>()
    private val pageManager = PageManager()

    /**
     * Set only by onAppletLoaded. Reading it before the first load throws
     * UninitializedPropertyAccessException.
     */
    final override lateinit var appConfig: AppConfig
        private set

    override val finAppConfig: FinAppConfig
        get() = getFinContext().finAppConfig

    /** Load failures the store found for this applet are shown by this host. */
    private val loadFailListener = FinAppManager.LoadFailListener { failedAppId, code, msg ->
        if (failedAppId == appId) controller.loadDelegate().onLoadError(Error(code, "", msg), false)
    }

    fun hostView(): View = hostContainer

    fun controller(): AppletController = controller

    fun appContext(): AppContext = appContext

    fun getStoreConfig(): FinStoreConfig = finAppInfo.finStoreConfig

    fun start() = startApplet()

    /** The applet's page stack. */
    fun getPageManager(): PageManager? = pageManager

    /** Told once the applet's config is ready, each time the applet loads. */
    fun addOnAppConfigReadyListener(listener: OnAppConfigReadyListener) {
        appConfigReadyListeners.add(listener)
    }

    /** Binds the link to the main process and loads the applet, or shows the error the host was made with. */
    override fun startApplet() {
        super.startApplet()
        // Registered before the load starts, so a failure the store reports during the load is
        // shown.
        FinAppClient.finAppManager.addLoadFailListener(loadFailListener)
        // The main process hears "loading" before any "loaded" or "failed" state.
        invokeAidlServerApi("onAppletStateChanged") { onAppletStateChanged(appId, "loading") }
        // Copied to a local so the null check holds for the inherited property.
        val startError = error
        // A host made with an error never starts the loader.
        if (startError != null) {
            onAppletLoadFail(startError)
        } else {
            AppletLoader(activity, this, this).onLoadNormal()
        }
    }

    override fun onAppletLoaded(appConfig: AppConfig) {
        this.appConfig = appConfig
        // Iterates a copy, so a listener that adds listeners while being told causes no
        // ConcurrentModificationException.
        appConfigReadyListeners.toList().forEach { it.onAppConfigReady(appConfig) }
        invokeAidlServerApi("onAppletStateChanged") { onAppletStateChanged(appId, "loaded") }
        // A mini-game gets no page WebView. Only the favorite state is synced.
        if (loadGame(appConfig)) {
            AppletFavoriteManager.instance.syncFavoriteState(this)
            return
        }
        // Without the page frame the load fails with 13017 and no page is made.
        val html = appConfig.readFrameworkFile(activity, PAGE_FRAME)
            ?: return onAppletLoadFail(Error(13017, "", activity.getString(R.string.fin_applet_page_frame_missing)))
        // On a reload (see restartApplet), the old page is taken out of the container and
        // destroyed before the new one is made.
        val previous = pageWebView
        previous?.let { hostContainer.removeView(it); it.destroy() }
        val page = FinPageWebView(activity)
        pageWebView = page
        page.setJSBridge(this, bridgeListener)
        // The base URL is the applet's source directory, so relative paths in the frame resolve to
        // the applet's files.
        page.loadDataWithBaseURL(
            File(appConfig.getMiniAppSourcePath(activity)).toURI().toString(),
            WebViewScriptInjector.buildInjectedHtml(
                activity, html, false, null, PAGE_COUNT_LIMIT, finAppConfig.isDebugMode, finAppInfo.startParams,
                appConfig, null, WebViewScriptInjector.buildAppInfo(this)
            ),
            "text/html", "utf-8", null
        )
        // Index 0 keeps the page below children added later, such as the more menu.
        hostContainer.addView(page, 0)
        // The first load pushes the page. A reload replaces it rather than pushing a second one.
        if (previous == null) pageManager.pushPage(page) else pageManager.replacePage(page)
        AppletFavoriteManager.instance.syncFavoriteState(this)
    }

    override fun onAppletLoadFail(error: Error) {
        FLog.e("Host", "load of $appId failed: ${error.code} ${error.message}")
        // The state carries the code, e.g. "failed:13017".
        invokeAidlServerApi("onAppletStateChanged") { onAppletStateChanged(appId, "failed:${error.code}") }
    }

    /** Runs the applet in place of its pages when it is a mini-game; false when it is none. */
    protected open fun loadGame(appConfig: AppConfig): Boolean = false

    /** Opens the applet again on path with query, in this host. */
    open fun restartApplet(appId: String?, path: String?, query: String?) {
        // Copies the current info by a JSON round trip, so only the start params differ. A failed
        // parse leaves the host as it was.
        val restarted = parseFinAppInfo(gson.toJson(finAppInfo), path, query) ?: return
        finAppInfo = restarted
        // The page is reloaded only once a load has succeeded, since appConfig is set only then.
        if (controller.isLoadSucceeded) onAppletLoaded(appConfig)
    }

    /** The app info of appInfoJson, opening on path with query; null when the JSON is not an app info. */
    fun parseFinAppInfo(appInfoJson: String, path: String?, query: String?): FinAppInfo? = try {
        // Gson gives null for an empty string. Malformed JSON throws JsonSyntaxException, a
        // RuntimeException, which is caught below.
        gson.fromJson(appInfoJson, FinAppInfo::class.java)?.also {
            // The start params are replaced whole, so any other start param falls back to its
            // default.
            it.startParams = FinAppInfo.StartParams().apply {
                pageURL = path
                launchParams = query
            }
        }
    } catch (e: RuntimeException) {
        null
    }

    fun setAppInfoUpdated(updated: Boolean) {
        appInfoUpdated = updated
    }

    /** A host is reused for a new start of the same applet. */
    fun canReuse(): Boolean = !appInfoUpdated

    /** The result of a screen that one of the applet's APIs started. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = apisManager.onActivityResult(requestCode, resultCode, data)

    fun cancelLoading() = controller.loadDelegate().cancel()

    /** Frees the page and stops listening for load failures. */
    open fun release() {
        // Removed here as well as in onDestroy, so a released host no longer shows load failures.
        FinAppClient.finAppManager.removeLoadFailListener(loadFailListener)
        pageWebView?.destroy()
        pageWebView = null
    }

    override fun onDestroy() {
        FinAppClient.finAppManager.removeLoadFailListener(loadFailListener)
        if (apisLazy.isInitialized()) apisManager.onDestroy()
        super.onDestroy()
    }

    /** Asks the host app's local-interface handler; callback gets its JSON answer. */
    fun callLocalInterface(name: String, callback: FinSimpleCallback<String>) {
        // With no handler, callback gets error 13021 and nothing is called.
        val handler = LocalInterfaceHandlerLoader.getHandler(finAppConfig.localInterfaceAppletHandlerClass)
        if (handler == null) {
            callback.onError(13021, activity.getString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null))
            return
        }
        handler.callInterface(activity, IFinAppletRequest.fromLocalInterface(getStoreConfig().apiServer, appId), name, callback)
    }

    private val bridgeListener = object : JSBridgeListener {
        override fun getBridgeTag() = "page"

        override fun invokeSync(event: String?, jsonParams: String?): String? = apisManager.invokeSync(Event(event, jsonParams))

        override fun invokeAsync(event: String?, jsonParams: String?, callbackId: String) =
            apisManager.invokeAsync(Event(event, jsonParams, callbackId), this)

        override fun invokeCallback(callbackId: String?, result: String?) {
            // A call without a callback id has nobody to answer.
            if (callbackId.isNullOrEmpty()) return
            // Posted because the WebView is touched only on the main thread.
            mainHandler.post {
                // The id is quoted as a JS string. The result goes in as it is, so it must already
                // be a JS expression such as JSON.
                pageWebView?.executeJSFunction("FinChatJSBridge.invokeCallbackHandler(${JSONObject.quote(callbackId)}, $result)")
            }
        }

        override fun publish(event: String?, jsonParams: String?, callbackId: String?) =
            sendToServiceJSBridge(event.orEmpty(), jsonParams ?: "{}")
    }

    override fun onServiceDied() {
        FLog.w("Host", "the main process of $appId died")
    }

    override fun onAidlServerConnected() {
        FLog.d("Host", "$appId is linked to the main process")
    }

    override fun onProcessChanged(process: IFinAppProcess) {
        mainProcess = process
    }

    /** Runs the main process's call on the main thread. */
    override fun runInProcess(process: IFinAppProcess, api: () -> Unit) {
        // Every main-process call runs later on the main thread, never inline in the caller.
        mainHandler.post(api)
    }

    override fun evaluateScript(appId: String, script: String, viewId: Int, valueCallback: ValueCallback<String>?) {
        mainHandler.post {
            val page = pageWebView
            // With no page, the callback still gets an answer: null.
            if (page == null) valueCallback?.onReceiveValue(null) else page.executeJavaScript(script, valueCallback)
        }
    }

    override fun sendToServiceJSBridge(event: String, params: String, viewId: Int?, valueCallback: ValueCallback<String>?) {
        // A null viewId is sent to the script as 0.
        evaluateScript(appId, "ServiceJSBridge.subscribeHandler(${JSONObject.quote(event)}, $params, ${viewId ?: 0})",
            viewId ?: 0, valueCallback)
    }

    override fun notifyServiceEvent(event: String, params: String) = sendToServiceJSBridge(event, params)

    /** The main process calls a JS API of the applet; nobody waits for its result. */
    override fun callServiceApi(apiName: String, params: String) = apisManager.invoke(apiName, params, object : ICallback {
        override fun onSuccess(result: JSONObject?) = FLog.d("Host", "$apiName: $result")

        override fun onFail(result: JSONObject?) = FLog.d("Host", "$apiName: $result")
    })

    override fun invokeCallback(apiName: String, callback: FinSimpleCallback<String>) =
        apisManager.invoke(apiName, null, object : ICallback {
            // A null result reaches callback as the string "null".
            override fun onSuccess(result: JSONObject?) = callback.onSuccess(result.toString())

            // Failures reach callback with code -1 and the result JSON, or "null" when there is
            // none.
            override fun onFail(result: JSONObject?) = callback.onError(-1, result.toString())
        })

    override fun moveTaskToFront() {
        (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(activity.taskId, 0)
    }

    /** Closes the applet's screen; the main process's result callback gets the applet's id. */
    override fun closeApplet(topOnly: Boolean) {
        mainHandler.post {
            // The callback hears the id before the activity finishes. topOnly does not change
            // this.
            resultCallback?.onReceiveValue(appId)
            activity.finish()
        }
    }

    override fun setResultCallback(valueCallback: ValueCallback<String>) {
        resultCallback = valueCallback
    }

    /** A picture of the page (or of the host before it has one); null before it is laid out. */
    override fun capturePicture(snapShotWholePage: Boolean, onGet: (Bitmap?) -> Unit) {
        mainHandler.post {
            val view: View = pageWebView ?: hostContainer
            // A view not yet laid out has zero size, and createBitmap throws on a zero width or
            // height, so null is given instead.
            onGet(if (view.width <= 0 || view.height <= 0) null else
                Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) })
        }
    }

    /**
     * Throws NullPointerException while FinAppEnv has no context.
     */
    override fun getFinContext(): FinContext = FinAppEnv.finContext!!

    /** The view that holds a host's page, found by R.id.hostContainer; it shows and hides the more menu. */
    class HostContainer(context: Context) : FrameLayout(context), MoreMenuController {
        var host: Host? = null
        var moreMenu: View? = null
            private set

        init {
            // The fixed id lets the container be found with findViewById(R.id.hostContainer).
            id = R.id.hostContainer
        }

        /** The more menu of an applet screen's host: made on the first call, then shown or hidden. */
        override fun changeMoreMenuVisibility() {
            // Only an AppHost gets a more menu. Other hosts ignore the call.
            val appHost = host as? AppHost ?: return
            // Made once and added over the page. Later calls only toggle it.
            val menu = moreMenu ?: AbsMoreMenu.create(appHost).also {
                it.create()
                it.setMoreMenuListener(object : AbsMoreMenu.MoreMenuListener {
                    override fun getPagePath(): String =
                        appHost.finAppInfo.startParams?.pageURL ?: appHost.appConfig.rootPath.removeSuffix(".html")

                    override fun getWebViewId(): Int = 0

                    override fun getUrl(): String? = appHost.pageWebView?.url
                })
                // Laid out for the orientation at creation time.
                it.updateLayout(resources.configuration.orientation)
                addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                moreMenu = it
            }
            (menu as AbsMoreMenu).toggle()
        }
    }

    interface OnAppConfigReadyListener {
        fun onAppConfigReady(appConfig: AppConfig)
    }

    companion object {
        const val PAGE_FRAME = "page-frame.html"
        /**
         * Passed into the injected page frame as its page count limit.
         */
        private const val PAGE_COUNT_LIMIT = 10
    }
}
