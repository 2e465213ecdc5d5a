package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import java.io.File

/**
 * Only a delegate; StreamLoadUtil.loadFile may extract the file into the source first.
 */
object AppFileUtils {
    /** The applet's file at path in its source, taken from its stream package when it is not there yet. */
    @JvmStatic
    fun getSourceFile(host: Host, path: String): File = StreamLoadUtil.loadFile(host, path)
}
