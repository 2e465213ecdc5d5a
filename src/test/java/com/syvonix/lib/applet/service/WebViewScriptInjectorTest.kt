/*
 * Checks that buildLaunchOptions drops the .html suffix from the page path. It also checks that
 * each query value is split off its key at the first '=' only, so a value ending in '=' signs
 * stays whole.
 */
package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebViewScriptInjectorTest {

    @Test
    fun launchOptionsKeepTheWholeValueOfEachQueryParameter() {
        val startParams = FinAppInfo.StartParams().apply {
            pageURL = "pages/detail/detail.html"
            launchParams = "id=7&token=YWJj=="
        }
        // The AppConfig's folder does not exist, and the options are built only from the start
        // params.
        val options = JSONObject(WebViewScriptInjector.buildLaunchOptions(startParams, AppConfig("demo", "store", "1.0.0", File("none"))))

        assertEquals("pages/detail/detail", options.getString("path"))
        assertEquals("7", options.getJSONObject("query").getString("id"))
        assertEquals("YWJj==", options.getJSONObject("query").getString("token"))
    }
}
