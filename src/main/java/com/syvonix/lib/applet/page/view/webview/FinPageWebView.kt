package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvonix.lib.applet.jsbridge.JSBridgeListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.HostView

/**
 * The WebView of an applet page. Its script calls the SDK through the `FinChatJSCore` object.
 */
@SuppressLint("SetJavaScriptEnabled")
class FinPageWebView(context: Context) : WebView(context), HostView {

    private var ready = false

    init {
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                ready = true
            }
        }
    }

    /** The page has finished loading. */
    fun isReady(): Boolean = ready

    fun setJSBridge(host: Host, listener: JSBridgeListener) {
        addJavascriptInterface(JSCore(listener), "FinChatJSCore")
    }

    fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
        evaluateJavascript(script, valueCallback)
    }

    fun executeJSFunction(script: String) {
        evaluateJavascript(script, null)
    }

    /** What the page's script calls. */
    class JSCore(private val listener: JSBridgeListener) {
        @JavascriptInterface
        fun invokeHandler(event: String?, params: String?, callbackId: String) = listener.invokeAsync(event, params, callbackId)

        @JavascriptInterface
        fun invokeSync(event: String?, params: String?): String? = listener.invokeSync(event, params)

        @JavascriptInterface
        fun publishHandler(event: String?, params: String?, callbackId: String?) = listener.publish(event, params, callbackId)
    }
}
