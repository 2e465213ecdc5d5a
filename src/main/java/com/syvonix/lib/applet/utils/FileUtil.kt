package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import java.io.File
import java.security.MessageDigest

object FileUtil {

    /** The md5 of the file as lower-case hex; null when there is no file. */
    fun getFileMd5(file: File?): String? {
        if (file == null || !file.isFile) return null
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var count: Int
            // read returns -1 at the end of the file; any shorter read adds only the bytes it got.
            while (input.read(buffer).also { count = it } >= 0) {
                digest.update(buffer, 0, count)
            }
        }
        return byteArrayToHexStr(digest.digest())
    }

    /**
     * A Byte is formatted as unsigned with a leading zero, so -1 gives "ff", 10 gives "0a", and 16
     * bytes always give 32 characters.
     */
    fun byteArrayToHexStr(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Deletes the file or the whole directory. */
    fun deleteFile(path: String) {
        // A path that does not exist is left as it is.
        File(path).deleteRecursively()
    }

    fun copyFile(src: String, dst: String) {
        // An existing dst is replaced, and copyTo makes dst's missing parent directories.
        File(src).copyTo(File(dst), overwrite = true)
    }

    fun getPackagesDirName(): String = "packages"

    fun getAppletFileName(appId: String): String = "$appId.zip"

    fun joinPath(parent: String, child: String): String = File(parent, child).path

    /** The MIME type of the file by its extension; null when it is not known. */
    fun getMimeType(path: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('/').substringAfterLast('.', "").lowercase())

    /** The file url of path: `file://<path>`. */
    fun toFileUrl(path: String): String = "file://$path"
}
