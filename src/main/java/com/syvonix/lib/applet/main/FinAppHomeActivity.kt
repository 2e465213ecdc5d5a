package com.syvonix.lib.applet.main

import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon

/**
 * The applet screen.
 */
class FinAppHomeActivity : AppCompatActivity() {

    private val finAppInfo: FinAppInfo by lazy {
        gSon.fromJson(intent.getStringExtra(EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
    }

    fun getAppInfo(): FinAppInfo = finAppInfo

    companion object {
        const val EXTRA_FIN_APP_INFO = "finAppInfo"
        const val EXTRA_FIN_APP_CONFIG = "finAppConfig"
    }
}
