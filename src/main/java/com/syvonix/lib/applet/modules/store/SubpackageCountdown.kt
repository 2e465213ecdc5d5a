/*
 * Counts down the subpackage unpacks still pending, using an IntRef shared by every subpackage
 * listener. The call that brings the count to zero reports the install with subpackages and
 * completes the unzip callback with an empty string.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.log.FLog
import kotlin.jvm.internal.Ref

class SubpackageCountdown(
    private val step: AppletUnzipperStep,
    private val count: Ref.IntRef,
    private val reporter: AppletInstallReporter
) : () -> Unit {
    override fun invoke() {
        with(step) {
            count.element--
            if (count.element == 0) {
                FLog.d("FinStoreImpl", "unzip subpackages success")
                reporter(true)
                unzipper.callback.onSuccess("")
            }
        }
    }

}
