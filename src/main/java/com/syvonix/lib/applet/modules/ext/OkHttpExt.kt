package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.main.FinAppHomeActivity
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import java.io.File

/** Logs whole requests and responses in debug mode. */
fun OkHttpClient.Builder.applyDebugMode(debug: Boolean): OkHttpClient.Builder = apply {
    // BODY logs headers and whole bodies, so it is only added when debug is true.
    if (debug) addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
}

/**
 * Same as applyCommonConfig, but as a chainable extension.
 */
fun OkHttpClient.Builder.applyDefaultConfig(): OkHttpClient.Builder = apply { OkHttpClientBuilderExt.applyCommonConfig(this) }

/** The headers by which the store knows the SDK. */
fun Request.Builder.addAuthHeaders(sdkKey: String, fingerprint: String, cryptType: String): Request.Builder =
    header("X-Fin-Sdk-Key", sdkKey).header("X-Fin-Sdk-Fingerprint", fingerprint).header("X-Fin-Crypt-Type", cryptType)

object OkHttpClientBuilderExt {
    /** What every client of the SDK does: it retries a request whose connection failed. */
    @JvmStatic
    fun applyCommonConfig(builder: OkHttpClient.Builder) {
        builder.retryOnConnectionFailure(true)
    }

    /** An applet's requests get an HTTP cache of their own. */
    @JvmStatic
    fun applyAppletConfig(builder: OkHttpClient.Builder, activity: FinAppHomeActivity, appId: String) {
        // One folder per appId keeps the applets' caches apart. Each cache is capped at 10 * 1024
        // * 1024 = 10,485,760 bytes.
        builder.cache(Cache(File(activity.cacheDir, "applet_http/$appId"), 10L * 1024 * 1024))
    }
}
