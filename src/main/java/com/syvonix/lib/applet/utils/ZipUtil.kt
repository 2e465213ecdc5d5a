package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException

/** The result of an unzip. */
interface UnzipListener {
    fun onFailure(message: String)

    fun onSuccess()
}

object ZipUtil {
    /** Unpacks src (encrypted with password, when it is) into dstDir and tells callback. */
    @JvmStatic
    fun unzip(src: String, dstDir: String, password: String? = null, callback: UnzipListener) {
        try {
            val zip = ZipFile(src)
            // An encrypted archive with no password given is tried with an empty one.
            if (zip.isEncrypted) zip.setPassword(password.orEmpty().toCharArray())
            zip.extractAll(dstDir)
        } catch (e: ZipException) {
            // Only a ZipException is reported as a failure; onSuccess is called only after
            // extractAll has finished.
            callback.onFailure(e.message.orEmpty())
            return
        }
        callback.onSuccess()
    }
}
