package com.syvonix.lib.applet.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.common.gSon

/**
 * The applet screen: it hosts the applet its intent names, with the SDK config it was started with.
 */
class FinAppHomeActivity : AppCompatActivity() {

    private val finAppInfo: FinAppInfo by lazy {
        gSon.fromJson(intent.getStringExtra(EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
    }

    private lateinit var appHost: AppHost

    fun getAppInfo(): FinAppInfo = finAppInfo

    fun getAppHost(): AppHost = appHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FinAppEnv.setup(gSon.fromJson(intent.getStringExtra(EXTRA_FIN_APP_CONFIG), FinAppConfig::class.java), finAppInfo.isSingleTask)
        FinAppEnv.setAppletActivity(this)
        appHost = AppHost(this, finAppInfo, finAppInfo.isSingleTask, false, null, null)
        setContentView(appHost.hostView())
        appHost.startApplet()
    }

    override fun onDestroy() {
        if (FinAppEnv.getAppletActivity() === this) FinAppEnv.setAppletActivity(null)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FIN_APP_INFO = "finAppInfo"
        const val EXTRA_FIN_APP_CONFIG = "finAppConfig"
    }
}
