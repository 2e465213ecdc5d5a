/*
 * Records the unzip step's applet in the unzipper's store, then sends an install report built from
 * the step, its unzipper and that applet, passing on the flag that says whether subpackages were
 * unpacked. A null version, MD5 or package hash is sent as an empty string.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.ext.emptyIfNull
import com.syvonix.lib.applet.report.AppletReporter

class AppletInstallReporter(
    private val step: AppletUnzipperStep
) : (Boolean) -> Unit {
    override fun invoke(withSubpackages: Boolean) {
        step.unzipper.store.recordReleaseApplet(step.applet)
        with(AppletReporter) {
            with(step) {
                with(unzipper) {
                    report(
                        context,
                        appId,
                        storeName,
                        applet.version.emptyIfNull(),
                        applet.fileMd5.emptyIfNull(),
                        applet.ftpkgSha256.emptyIfNull(),
                        apiServer,
                        appletId,
                        withSubpackages
                    )
                }
            }
        }
    }
}
