/*
 * Listens for the unpacking of one subpackage into a directory. Success creates a marker file
 * named for that package. Both success and failure tick the shared countdown, so completion fires
 * once every subpackage has reported back.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.SubpackageUtils
import com.syvonix.lib.applet.utils.UnzipListener
import java.io.File
import java.io.IOException

class SubpackageFileCallback(
    private val pkg: Package,
    step: AppletUnzipperStep,
    decrypt: Boolean,
    private val countdown: SubpackageCountdown,
    private val dir: File
) : UnzipListener {
    override fun onFailure(message: String) {
        countdown()
    }

    @Throws(IOException::class)
    override fun onSuccess() {
        // Marks this subpackage as unpacked
        File(dir, SubpackageUtils.getMarkerFileName(pkg)).createNewFile()
        countdown()
    }

}
