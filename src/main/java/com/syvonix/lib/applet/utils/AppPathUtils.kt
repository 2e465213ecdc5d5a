package com.syvonix.lib.applet.utils

import android.content.Context
import android.os.Build
import java.io.File

/** Where the SDK keeps its own files. */
object AppPathUtils {
    /** Where J2V8's native libraries are downloaded to. */
    @JvmStatic
    fun getJ2V8DownloadPath(context: Context): String = File(context.filesDir, "j2v8/download").absolutePath

    /** Where J2V8's native libraries are installed. */
    @JvmStatic
    fun getJ2V8LibPath(context: Context): String = File(context.filesDir, "j2v8/lib").absolutePath
}

/**
 * SUPPORTED_ABIS lists the device's ABIs most preferred first; an empty list gives an empty
 * string, never null.
 */
object CpuAbiUtils {
    /** The device's preferred ABI. */
    @JvmStatic
    fun getCpuAbi(): String = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
}
