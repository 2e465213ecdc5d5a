/*
 * Fetches an image URL asynchronously through one shared OkHttp client, decodes the body into a
 * Bitmap and reports the outcome to a BitmapCallback.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Loads images from the network; the callback is told on OkHttp's thread.
 */
class ImageLoader private constructor() {
    private val client = OkHttpClient()

    fun load(url: String?, callback: BitmapCallback) {
        // A null, empty or malformed url makes the builder throw; that is reported as a failure at
        // once, on the caller's thread.
        val request = try {
            Request.Builder().url(url.orEmpty()).build()
        } catch (e: IllegalArgumentException) {
            return callback.onLoadFailure()
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onLoadFailure()

            override fun onResponse(call: Call, response: Response) = response.use {
                // A non-2xx response, a missing body or undecodable bytes all give null, and so a
                // failure.
                val bitmap = if (it.isSuccessful) it.body()?.byteStream()?.let(BitmapFactory::decodeStream) else null
                if (bitmap == null) callback.onLoadFailure() else callback.onLoadSuccess(bitmap)
            }
        })
    }

    companion object {
        private val instance by lazy { ImageLoader() }

        @JvmStatic
        fun get(context: Context?): ImageLoader = instance
    }
}
