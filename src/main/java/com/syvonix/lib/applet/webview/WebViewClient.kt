package com.syvonix.lib.applet.webview

import android.webkit.WebResourceResponse
import android.webkit.WebView

/** A WebView of the SDK, as its client hears it. */
interface IWebView

/** The client of an SDK WebView: it hears the WebView's requests and finished pages with the WebView as an [IWebView]. */
open class WebViewClient : android.webkit.WebViewClient() {
    open fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? = null

    open fun onPageFinished(view: IWebView, url: String?) {}

    /**
     * Requests from a WebView that is not an IWebView are not intercepted and load as usual.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? =
        if (view is IWebView) shouldInterceptRequest(view as IWebView, url) else null

    /**
     * Finished pages of other WebViews are not passed on.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        if (view is IWebView) onPageFinished(view as IWebView, url)
    }
}
