package com.syvonix.lib.applet.net

import okhttp3.OkHttpClient

/** The SDK's HTTP client: a fresh one from [FinHttpManagerClientDefault] on each use. */
class FinHttpManager private constructor() {
    val okhttpClient: OkHttpClient
        get() = FinHttpManagerClientDefault()

    companion object {
        private val instance = FinHttpManager()

        @JvmStatic
        fun getInstance(): FinHttpManager = instance
    }
}
