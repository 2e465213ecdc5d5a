/*
 * Listens for the unpacking of the main applet archive. Failure deletes the unzip directory and
 * reports error 13016 with the unzip message. Success sets the applet's path, sends the install
 * report without subpackages and completes the callback with an empty string.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.UnzipListener

class UnzipCallback(
    private val step: AppletUnzipperStep,
    private val path: String,
    private val reporter: AppletInstallReporter
) : UnzipListener {
    override fun onFailure(message: String) {
        with(step) {
            with(unzipper) {
                FileUtil.deleteFile(unzipDir)
                callback.onError(13016, message)
            }
        }
    }

    override fun onSuccess() {
        FLog.d("FinStoreImpl", "unzip applet onSuccess")
        with(step) {
            applet.path = path
            reporter(false)
            unzipper.callback.onSuccess("")
        }
    }
}
