package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.rest.model.Package
import java.io.Closeable
import java.security.MessageDigest

object CloseUtil {
    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        // Every closeable is tried: nulls are skipped and an exception from one does not stop the
        // rest.
        closeables.forEach {
            try {
                it?.close()
            } catch (ignored: Exception) {
            }
        }
    }
}

/**
 * Null until FinAppClient reports the SDK initialised.
 */
object ContextUtil {
    /** The application the SDK was initialised with; null before that. */
    @JvmStatic
    fun getAppContext(): Context? = if (FinAppClient.isSdkInitialized) FinAppClient.application else null
}

/**
 * content is encoded as UTF-8 before it is hashed.
 */
object DigestUtil {
    /** The md5 of content as lower-case hex. */
    @JvmStatic
    fun digest(content: String): String =
        FileUtil.byteArrayToHexStr(MessageDigest.getInstance("MD5").digest(content.toByteArray()))
}

object SubpackageUtils {
    /** The file that marks a subpackage as unpacked in its directory. */
    @JvmStatic
    fun getMarkerFileName(pkg: Package): String = ".${pkg.name}.unzipped"
}
