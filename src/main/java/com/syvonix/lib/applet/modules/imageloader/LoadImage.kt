package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.syvonix.lib.applet.modules.ext.runOnThreadPool
import com.syvonix.lib.applet.modules.ext.runOnUiThread

/** Shows the image at url (http(s) through [ImageLoader], else a file or a path) in imageView, loaded off the main thread. */
fun Context.loadImage(imageView: ImageView, url: String) {
    val show = { bitmap: Bitmap -> runOnUiThread { imageView.setImageBitmap(bitmap) } }
    val uri = Uri.parse(url)
    // Only http and https use the network loader; file URIs and bare paths are decoded from disk.
    if (uri.scheme == "http" || uri.scheme == "https") {
        ImageLoader.get(this).load(url, object : BitmapCallback {
            override fun onLoadSuccess(bitmap: Bitmap) = show(bitmap)

            // A failed load leaves the view as it is.
            override fun onLoadFailure() {}
        })
    } else {
        // A bare path has no parsed path, so url itself is used; a file that does not decode shows
        // nothing.
        runOnThreadPool { BitmapFactory.decodeFile(uri.path ?: url)?.let(show) }
    }
}
