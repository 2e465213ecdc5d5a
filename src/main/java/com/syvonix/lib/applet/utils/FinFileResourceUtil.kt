package com.syvonix.lib.applet.utils

import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.main.host.Host
import java.io.File

/** Serves the applet's user data (finfile://usr/..., the path its script is given) to its WebView. */
object FinFileResourceUtil {
    private const val USER_DATA = "finfile://usr/"

    /** The user data file that url names; null for another url, or a file that is not there. */
    @JvmStatic
    fun getFinFileResource(host: Host, url: String?): WebResourceResponse? {
        if (url == null || !url.startsWith(USER_DATA)) return null
        val file = File(host.appConfig.getUserDataPath(host.activity), url.removePrefix(USER_DATA).substringBefore('?'))
        return if (file.isFile) WebResourceResponse(FileUtil.getMimeType(file.path), "UTF-8", file.inputStream()) else null
    }
}
