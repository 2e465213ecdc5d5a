/*
 * Builds the OkHttpClient for the applet network layer: 100-second connect, read and write
 * timeouts, full body logging only in debug mode, then the shared configuration, and finally
 * applet-specific configuration plus an AppletRequestInterceptor when the current applet activity
 * is a FinAppHomeActivity.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.OkHttpClientBuilderExt
import com.syvonix.lib.applet.remote.AppletRequestInterceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

internal object FinHttpManagerClientDefault : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)

        // An exception while reading the flag, or a missing context or config, counts as not
        // debug, so reading it cannot stop the client from being built.
        val isDebugMode = try {
            FinAppEnv.finContext?.finAppConfig?.isDebugMode ?: false
        } catch (e: Exception) {
            false
        }
        if (isDebugMode) {
            builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
        }
        OkHttpClientBuilderExt.applyCommonConfig(builder)
        (FinAppEnv.getAppletActivity() as? FinAppHomeActivity)?.let { activity ->
            OkHttpClientBuilderExt.applyAppletConfig(builder, activity, activity.getAppInfo().appId)
            builder.addInterceptor(AppletRequestInterceptor(activity.getAppInfo()))
        }
        return builder.build()
    }
}
