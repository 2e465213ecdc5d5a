package com.syvonix.lib.applet.utils

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Bitmap files.
 */
object BitmapFileUtil {
    /** Writes the bitmap into the file in the format and quality given; throws when it cannot. */
    @JvmStatic
    fun saveBitmap(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
        // Missing parent directories are made first, as FileOutputStream cannot create them.
        file.parentFile?.mkdirs()
        FileOutputStream(file).use {
            // compress reports failure by returning false rather than by throwing, so it is turned
            // into an IOException here.
            if (!bitmap.compress(format, quality, it)) {
                throw IOException("cannot write the bitmap into $file")
            }
        }
    }
}
