/*
 * Hosts one applet for this activity. onCreate parses the applet info and the SDK config from JSON
 * intent extras, sets up the process-wide FinAppEnv, builds the AppHost and the MainAdaptive, lays
 * out the host view with a capsule over it, and then starts the applet. appHost and adaptive are
 * lateinit and are set only in onCreate, so every later override depends on onCreate having run.
 * Show and hide events are recorded only after the host reports a launch. onDestroy clears the
 * shared activity reference only when it still points at this screen.
 */
package com.syvonix.lib.applet.main

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.report.model.AppletHideEvent
import com.syvonix.lib.applet.modules.report.model.AppletHideEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletShowEvent
import com.syvonix.lib.applet.modules.report.model.EventPayload
import com.syvonix.lib.applet.page.view.CapsuleView

/**
 * The applet screen: it hosts the applet its intent names, with the SDK config it was started with.
 */
class FinAppHomeActivity : AppCompatActivity() {

    /**
     * The extra is parsed once, on first access, and the same instance is returned after that;
     * onCreate's first read happens while building the FinAppEnv setup call.
     */
    private val finAppInfo: FinAppInfo by lazy {
        gson.fromJson(intent.getStringExtra(EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
    }

    private lateinit var appHost: AppHost

    /** The screen's adaptive: told of configuration changes, the load, the page stack and the screen's lifecycle. */
    lateinit var adaptive: MainAdaptive
        internal set

    fun getAppInfo(): FinAppInfo = finAppInfo

    fun getAppHost(): AppHost = appHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setup builds a new FinContext on each screen creation, so the process-wide config and
        // its PerformanceManager start over with every applet screen.
        FinAppEnv.setup(gson.fromJson(intent.getStringExtra(EXTRA_FIN_APP_CONFIG), FinAppConfig::class.java), finAppInfo.isSingleTask)
        FinAppEnv.setAppletActivity(this)
        appHost = AppHost(this, finAppInfo, finAppInfo.isSingleTask, false, null, null)
        adaptive = MainAdaptive(this)
        // The adaptive listens on its own hooker, which onConfigurationChanged dispatches through;
        // onDestroy unregisters it before onRelease.
        adaptive.hooker.register(adaptive)
        adaptive.onInitialize()
        setContentView(appHost.hostView())
        // addContentView layers the capsule above the host view set just before, sized to its
        // content at the top-end corner.
        addContentView(CapsuleView(this), FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        // The applet starts only after the host view is attached, because AppHost.startApplet adds
        // its loading layout into that view.
        appHost.startApplet()
    }

    override fun onResume() {
        super.onResume()
        // Before the first page or game is ready, no show event is recorded, so show and hide
        // events never come before the launch event.
        if (appHost.isLaunched()) appHost.record(::AppletShowEvent, EventPayload())
    }

    override fun onPause() {
        if (appHost.isLaunched()) appHost.record(::AppletHideEvent, AppletHideEventPayload())
        super.onPause()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        adaptive.onRestoreState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appHost.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adaptive.hooker.dispatchConfigurationChanged(newConfig)
    }

    /** Back pops the applet's top page; on its first page it leaves the screen. */
    override fun onBackPressed() {
        // popPage returns false when the stack holds one page or none, and a null page manager
        // counts the same, so the default back action closes the screen.
        if (appHost.getPageManager()?.popPage() != true) super.onBackPressed()
    }

    override fun onDestroy() {
        adaptive.hooker.unregister(adaptive)
        adaptive.onRelease()
        // The identity check keeps a newer applet screen that already registered itself from being
        // cleared by an older screen's destroy.
        if (FinAppEnv.getAppletActivity() === this) FinAppEnv.setAppletActivity(null)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FIN_APP_INFO = "finAppInfo"
        const val EXTRA_FIN_APP_CONFIG = "finAppConfig"
    }
}
