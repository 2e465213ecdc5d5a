/*
 * Builds JavaScript that sets global variables for a mini-program page, in two forms: as an inline
 * script placed right after the HTML head tag, or as values added directly to a V8 runtime. Both
 * forms call buildLaunchOptions, which turns the start parameters into a JSON string with path,
 * query and referrerInfo, and both read the current weak-network status from NetworkStatusUtils.
 * buildH5InjectScript makes a smaller set of statements, each with a javascript: prefix, and
 * buildAppInfo builds a separate JSON object from the host configuration. The object keeps no
 * state, so its methods can be called in any order.
 */
package com.syvonix.lib.applet.service

import android.app.Activity
import android.content.Context
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas.support.CanvasSupportChecker
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * 构造注入到 WebView / V8 上下文的 window 变量脚本。
 */
object WebViewScriptInjector {

    // ============================================================
    //  Public entry point
    // ============================================================

    /**
     * 构造包含 window 变量的 script 并插入到 html 的 &lt;head&gt; 之后。
     */
    fun buildInjectedHtml(
        context: Context,
        html: String,
        useNativeLiveComponent: Boolean,
        tongcengStatus: String?,
        pageCountLimit: Int,
        enableDebug: Boolean,
        startParams: FinAppInfo.StartParams?,
        appConfig: AppConfig,
        menuButtonBoundingClientRect: JSONObject?,
        extUserInfo: JSONObject?
    ): String {
        // The script is built in full first so it can be spliced into the page as a single script
        // element.
        val script = buildWindowScript(
            context,
            useNativeLiveComponent,
            tongcengStatus,
            pageCountLimit,
            enableDebug,
            startParams,
            appConfig,
            menuButtonBoundingClientRect,
            extUserInfo
        )

        // Only the first exact, case-sensitive "<head>" is replaced, since ignoreCase is false. A
        // head tag with attributes, or one written as "<HEAD>", does not match, and the HTML comes
        // back unchanged with no script.
        return html.replaceFirst(
            "<head>",
            "<head>\n" +
                    "  <script>$script</script>",
            false
        )
    }

    // ============================================================
    //  Window script builder
    // ============================================================

    /**
     * 构造注入到 window 的完整 JS 脚本。
     *
     * @param context 任意 Context（用于 NetworkStatusUtils 等）
     */
    private fun buildWindowScript(
        context: Context,
        useNativeLiveComponent: Boolean,
        tongcengStatus: String?,
        pageCountLimit: Int,
        enableDebug: Boolean,
        startParams: FinAppInfo.StartParams?,
        appConfig: AppConfig,
        menuButtonBoundingClientRect: JSONObject?,
        extUserInfo: JSONObject?
    ): String {
        // Each statement ends in "; " so the appended pieces run as one script.
        val sb = StringBuilder()

        if (useNativeLiveComponent) {
            sb.append("window.__fcjs_liveComponetUseNative = true; ")
        }

        // tongcengStatus is inserted without quotes, so it must already be a JS expression such as
        // true. A null or blank value leaves the variable unset.
        if (!tongcengStatus.isNullOrBlank()) {
            sb.append("window.isSupportFinclipTongceng = ${tongcengStatus}; ")
        }
        // The weak-network info is written without quotes below, so its toString form has to be a
        // valid JS literal.
        val networkStatus = NetworkStatusUtils.getWeakNetworkInfo(
            NetworkStatusUtils.getCurrentStatus(context)
        ).toString()

        sb.append("window.__fcjs_user_data_path ='finfile://usr'; ")
        sb.append("window.isSupportFinclipWebsocket='true'; ")
        sb.append("window.__enableDebug = $enableDebug; ")
        sb.append("window.__fcjs_environment = 'miniprogram'; ")
        // The launch options JSON is inserted without quotes, so window._launchOption is an object
        // in JS, not a string.
        sb.append("window._launchOption = ${buildLaunchOptions(startParams, appConfig)}; ")
        sb.append("window.__pageCountLimit = $pageCountLimit; ")
        sb.append("window.__networkStatus = $networkStatus; ")
        // Canvas support is only checked for a FinAppHomeActivity that is not destroyed; for any
        // other context the variable is not set. The Boolean is wrapped in quotes, so JS sees the
        // string 'true' or 'false'.
        if (context is FinAppHomeActivity && !context.isDestroyed) {
            sb.append(
                "window.isNewCanvasSupported = '${
                    CanvasSupportChecker.from(context).isNewCanvasSupported()
                }';"
            )
        }
        // The JSONObject's toString output is inserted as an object literal.
        menuButtonBoundingClientRect?.also {
            sb.append("__fcjs_menuButtonBoundingClientRect = $it; ")
        }
        extUserInfo?.let {
            sb.append("window.__ext_user_info = $it; ")
        }

        val script = sb.toString()
        // The whole script is logged at debug level, and this includes any ext user info.
        FLog.d("InjectJSToWindow", "script:$script")
        return script
    }

    // ============================================================
    //  Launch options
    // ============================================================

    fun buildLaunchOptions(startParams: FinAppInfo.StartParams?, appConfig: AppConfig): String {
        // Example: pageURL "pages/a/index.html" with launchParams "x=1&y=a=b" gives
        // {"path":"pages/a/index","query":{"x":"1","y":"a=b"}}.
        val json = JSONObject()
        // With no start params, the path is the config root path with any trailing ".html"
        // removed.
        if (startParams == null) {
            json.put(
                "path",
                appConfig.rootPath.removeSuffix(".html")
            )
        } else {
            json.put(
                "path",
                StringUtils.ifNullOrBlank(startParams.pageURL) { appConfig.rootPath }
                    .removeSuffix(".html")
            )
            val query = startParams.launchParams
            if (!query.isNullOrBlank()) {
                val pairs = query.split("&".toRegex())
                val queryJson = JSONObject()
                pairs.forEach {
                    // indexOf > 0 skips pairs that have no "=" or start with "=", which would give
                    // an empty key. The limit of 2 keeps any later "=" inside the value. Values
                    // are not URL-decoded. For a duplicate key, the later pair replaces the
                    // earlier one.
                    if (it.indexOf("=") > 0) {
                        val kv = it.split("=".toRegex(), 2)
                        queryJson.put(kv[0], kv[1])
                    }
                }
                // query is only added when launchParams is not blank.
                json.put("query", queryJson)
            }
            // A non-null referrerInfo is added as it is.
            startParams.referrerInfo?.let { json.put("referrerInfo", it) }
        }
        return json.toString()
    }

    // ============================================================
    //  V8 variable injection
    // ============================================================

    /**
     * 通过 V8 引擎注入 window 变量。
     */
    fun injectV8Variables(
        activity: Activity,
        v8: V8,
        pageCountLimit: Int,
        enableDebug: Boolean,
        startParams: FinAppInfo.StartParams?,
        appConfig: AppConfig,
        menuButtonBoundingClientRect: JSONObject?,
        extUserInfo: JSONObject
    ) {
        // Here the values become V8 globals rather than script text. _launchOption, the menu rect
        // and ext user info are passed as strings, so scripts receive strings, not objects.
        // pageCountLimit and enableDebug keep their number and boolean types.
        v8.add("__fcjs_user_data_path", "finfile://usr")
        v8.add("isSupportFinclipWebsocket", "true")
        v8.add("__pageCountLimit", pageCountLimit)
        v8.add("__enableDebug", enableDebug)
        v8.add("_launchOption", buildLaunchOptions(startParams, appConfig))
        val networkStatus = NetworkStatusUtils.getWeakNetworkInfo(
            NetworkStatusUtils.getCurrentStatus(activity)
        ).toString()
        v8.add("__networkStatus", networkStatus)
        // Unlike the HTML path, canvas support is added as a real boolean, and only when the
        // activity is not destroyed.
        if (!activity.isDestroyed) {
            v8.add("isNewCanvasSupported", CanvasSupportChecker.from(activity).isNewCanvasSupported())
        }
        menuButtonBoundingClientRect?.also {
            v8.add("__fcjs_menuButtonBoundingClientRect", it.toString())
        }
        // extUserInfo is non-null in this method, so __ext_user_info is always set.
        v8.add("__ext_user_info", extUserInfo.toString())
    }

    // ============================================================
    //  H5 JS injection script
    // ============================================================

    /**
     * 构造 H5 环境注入脚本。
     */
    fun buildH5InjectScript(enableCustomParse: Boolean, pageCountLimit: Int?): String {
        // Each statement carries its own "javascript:" prefix inside one joined string.
        val script = StringBuilder()
        script.append("javascript:window.__fcjs_environment = 'miniprogram'; ")
        // A FinChatJSBridge stub with a no-op subscribeHandler is created only when the page has
        // none, so calls to it do not throw.
        script.append("javascript:if(!window.FinChatJSBridge) { window.FinChatJSBridge = {subscribeHandler: function() {}}}; ")

        if (enableCustomParse) {
            script.append("javascript:window.__fcjs_user_data_path = 'finfile://usr'; ")
            // pageCountLimit is nullable, and a null prints as the JS literal null.
            script.append("javascript:window.__pageCountLimit = $pageCountLimit; ")
        }
        return script.toString().apply {
            FLog.d("InjectJSToWindow", "script(${if (enableCustomParse) "external " else ""}h5):$this")
        }
    }

    // ============================================================
    //  App info builder
    // ============================================================

    /**
     * 构造应用信息 JSON。
     */
    fun buildAppInfo(host: Host): JSONObject {
        // apiServer and appId are always present. userId and phone are added only when non-empty,
        // and channel falls back to the host activity's package name.
        val jo = JSONObject()
        val userId = host.finAppConfig.userId
        val phone = host.finAppConfig.phone
        val apiUrl = host.getStoreConfig().apiServer
        val channel = host.finAppConfig.channel
        jo.put("apiServer", apiUrl)
        jo.put("appId", host.appId)
        if (StringUtils.isNotNullOrEmpty(userId)) {
            jo.put("userId", userId)
        }
        if (StringUtils.isNotNullOrEmpty(phone)) {
            jo.put("phone", phone)
        }
        if (StringUtils.isNotNullOrEmpty(channel)) {
            jo.put("channel", channel)
        } else {
            jo.put("channel", host.activity.packageName)
        }
        return jo
    }

}
