/*
 * An OkHttp interceptor that adds X-Fin-App-Id, read from the FinAppInfo it was built with, to
 * each request.
 */
package com.syvonix.lib.applet.remote

import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Marks an applet's requests with the applet's id.
 */
class AppletRequestInterceptor(private val finAppInfo: FinAppInfo) : Interceptor {
    /**
     * header() replaces any existing value instead of adding a second one.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("X-Fin-App-Id", finAppInfo.appId).build())
}
