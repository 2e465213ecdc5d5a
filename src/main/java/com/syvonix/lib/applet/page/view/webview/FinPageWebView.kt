/*
 * A WebView that hosts one applet page. Scripts reach the SDK through JSCore, which forwards each
 * call to the JSBridgeListener set by setJSBridge. Native code reaches scripts through the
 * evaluateJavascript wrappers. publishHandler delivers events to the ServiceJSBridge on the page,
 * and injectHtmlConfig prepares the page's html with the applet's config and start params. The
 * ready flag lets callers check whether a load has finished.
 */
package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.jsbridge.JSBridgeListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.page.HostView
import com.syvonix.lib.applet.service.ServiceConfig
import com.syvonix.lib.applet.service.WebViewScriptInjector
import com.syvonix.lib.applet.webview.IWebView
import org.json.JSONObject

/**
 * The WebView of an applet page. Its script calls the SDK through the `FinChatJSCore` object.
 */
@SuppressLint("SetJavaScriptEnabled")
class FinPageWebView(context: Context) : WebView(context), HostView, IWebView {

    /**
     * Stays false until the client reports a finished load.
     */
    private var ready = false

    init {
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        // This client only records load completion; other WebViewClient callbacks keep their
        // default behaviour.
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                ready = true
            }
        }
    }

    /** The page has finished loading. */
    fun isReady(): Boolean = ready

    fun setJSBridge(host: Host, listener: JSBridgeListener) {
        // Pages must call the SDK by the name FinChatJSCore.
        addJavascriptInterface(JSCore(listener), "FinChatJSCore")
    }

    fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
        // The callback, if given, receives the script's result as a JSON string.
        evaluateJavascript(script, valueCallback)
    }

    fun executeJSFunction(script: String) {
        // publishHandler builds its script here with params inserted as-is, so params must already
        // be a valid JS literal such as JSON. The script's result is discarded.
        evaluateJavascript(script, null)
    }

    fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean) {
        isHorizontalScrollBarEnabled = horizontal
        isVerticalScrollBarEnabled = vertical
    }

    /** The html with the bootstrap of the applet's config and start params (JSON) after its `<head>`. */
    fun injectHtmlConfig(html: String, startParamsJson: String?, serviceConfig: ServiceConfig): String =
        WebViewScriptInjector.buildInjectedHtml(
            context, html, false, null, serviceConfig.pageCountLimit, serviceConfig.enableDebug,
            startParamsJson?.let { gson.fromJson(it, FinAppInfo.StartParams::class.java) }, serviceConfig.appConfig, null,
            serviceConfig.appInfo
        )

    /** Publishes event to the applet's service script: `ServiceJSBridge.subscribeHandler(event, params, viewId)`. */
    fun publishHandler(event: String, params: String, viewId: Int) =
        executeJSFunction("ServiceJSBridge.subscribeHandler(${JSONObject.quote(event)}, $params, $viewId)")

    /** What the page's script calls. */
    class JSCore(private val listener: JSBridgeListener) {
        // The WebView runs these methods on its own background thread, not the main thread. The
        // listener answers asynchronously through callbackId.
        @JavascriptInterface
        fun invokeHandler(event: String?, params: String?, callbackId: String) = listener.invokeAsync(event, params, callbackId)

        // Returns the listener's answer directly to the calling script as a string.
        @JavascriptInterface
        fun invokeSync(event: String?, params: String?): String? = listener.invokeSync(event, params)

        @JavascriptInterface
        fun publishHandler(event: String?, params: String?, callbackId: String?) = listener.publish(event, params, callbackId)
    }
}
