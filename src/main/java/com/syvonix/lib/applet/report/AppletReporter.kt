/*
 * Turns an installed applet's ids, version, hashes, store, server and subpackage flag into a
 * single debug line sent to FLog.
 */
package com.syvonix.lib.applet.report

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Reports installed applets.
 */
object AppletReporter {
    fun report(
        context: Context, appId: String, storeName: String, version: String, fileMd5: String,
        ftpkgSha256: String, apiServer: String, appletId: String, withSubpackages: Boolean
    ) {
        // appletId is shown in parentheses after appId.
        FLog.d(
            "AppletReporter",
            "installed $appId ($appletId) $version md5=$fileMd5 sha256=$ftpkgSha256 store=$storeName " +
                    "server=$apiServer subpackages=$withSubpackages"
        )
    }
}
