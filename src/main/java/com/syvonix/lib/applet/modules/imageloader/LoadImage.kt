package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.syvonix.lib.applet.modules.ext.runOnThreadPool
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import java.io.File
import java.net.URL

/** Shows the image at url (http(s), file or a path) in imageView, loaded off the main thread. */
fun Context.loadImage(imageView: ImageView, url: String) {
    runOnThreadPool {
        val bitmap = try {
            val uri = Uri.parse(url)
            when (uri.scheme) {
                "http", "https" -> URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                else -> BitmapFactory.decodeFile(uri.path ?: File(url).path)
            }
        } catch (e: Exception) {
            null
        }
        if (bitmap != null) runOnUiThread { imageView.setImageBitmap(bitmap) }
    }
}
