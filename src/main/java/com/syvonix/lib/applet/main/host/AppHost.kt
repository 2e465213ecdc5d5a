package com.syvonix.lib.applet.main.host

import android.view.ViewGroup
import com.syvonix.lib.applet.api.game.FontApi
import com.syvonix.lib.applet.api.game.SubpackageApi
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.gamecontainer.GameContainer
import com.syvonix.lib.applet.main.gamecontainer.WebViewContainer
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.report.model.AppletLaunchEvent
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.EventPayload
import com.syvonix.lib.applet.page.Page
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.UsingType
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.LoadingLayout

/**
 * The host of an applet screen: the loading layout shows until the page is ready, or shows why the
 * load failed.
 */
class AppHost(
    activity: FinAppHomeActivity,
    finAppInfo: FinAppInfo,
    singleTask: Boolean,
    singleProcess: Boolean,
    extensionApiWhiteList: List<String>?,
    error: Error?
) : Host(activity, finAppInfo, singleTask, singleProcess, extensionApiWhiteList, error) {

    private val loadingLayout by lazy { LoadingLayout(activity) }
    /**
     * Set once the first page or game is ready; shows and hides are recorded only after it.
     */
    private var launched = false
    /**
     * Ids of the location requests still running; the capsule shows location while any is.
     */
    private val usingLocation = HashSet<Int>()

    fun loadingLayout(): LoadingLayout = loadingLayout

    fun isLaunched(): Boolean = launched

    fun close() = closeApplet()

    fun getLoadingPage(): IFinAppletLoadingPage? = loadingLayout

    /** The applet starts over on path: the screen's adaptive is reset first. */
    override fun restartApplet(appId: String?, path: String?, query: String?) {
        (activity as FinAppHomeActivity).adaptive.onReset()
        super.restartApplet(appId, path, query)
    }

    override fun startApplet() {
        // Added only when it is not already there, so a restart does not add the layout twice.
        if (loadingLayout.parent == null) (hostView() as ViewGroup).addView(loadingLayout)
        loadingLayout.update(true, true)
        super.startApplet()
    }

    /** Hands an analytics event of this applet, made by event with its payload, to the SDK's recorder. */
    fun <P : EventPayload> record(event: (Long, String, String, Int, Boolean, String, String, String, P) -> Event<*>, payload: P) =
        eventRecorder.recordEvent(event(System.currentTimeMillis(), appId, finAppInfo.appVersion.orEmpty(), finAppInfo.sequence, false,
            finAppInfo.frameworkVersion.orEmpty(), "", getStoreConfig().apiServer, payload))

    /** The location request id runs: the capsule shows that the applet is using location. */
    fun notifyUsingLocation(id: Int) {
        usingLocation.add(id)
        // Whatever use the capsule showed before is replaced by location.
        capsule()?.currentUsing = UsingType.LOCATION
    }

    /** What id was using is over: once no location request runs, the capsule shows none. */
    fun cancelUsing(id: Int) {
        val capsule = capsule() ?: return
        // Clears only what location set: with ids 1 and 2 running, cancelling 1 keeps the mark and
        // cancelling 2 clears it.
        if (usingLocation.remove(id) && usingLocation.isEmpty() && capsule.currentUsing == UsingType.LOCATION) capsule.currentUsing = null
    }

    private fun capsule(): CapsuleView? = activity.findViewById(R.id.capsuleView)

    /** The page shown, once there is one. */
    fun getPage(): Page? = pageWebView?.let { Page(PageCore(it)) }

    /** The mini-game's container, when the applet is a game. */
    var gameContainer: GameContainer? = null
        private set

    /** A mini-game runs in a game container, with the game APIs. */
    override fun loadGame(appConfig: AppConfig): Boolean {
        // For an applet that is no game, it returns false and changes nothing.
        if (!appConfig.isGame) return false
        finAppInfo.isGame = true
        // The container and the game APIs are made once; a later load reuses them, so the APIs are
        // never added twice. The container goes in at index 0, under the other views.
        val container = gameContainer ?: WebViewContainer(activity as FinAppHomeActivity, this, apisManager).also {
            apisManager.add(FontApi(this))
            apisManager.add(SubpackageApi(activity as FinAppHomeActivity))
            (hostView() as ViewGroup).addView(it.getContainer(), 0)
            gameContainer = it
        }
        // Attached and started on every load, a reused container included.
        container.attach()
        container.start()
        return true
    }

    /** A page (or game) is ready: the first time, the applet's launch is recorded. */
    override fun onAppletLoaded(appConfig: AppConfig) {
        super.onAppletLoaded(appConfig)
        // A load with neither a page nor a game yet keeps the loading layout up.
        if (pageWebView != null || gameContainer != null) {
            // The launch is recorded once per host, however many loads follow.
            if (!launched) record(::AppletLaunchEvent, EventPayload())
            launched = true
            loadingLayout.update(false, false)
            (hostView() as ViewGroup).removeView(loadingLayout)
        }
    }

    override fun onAppletLoadFail(error: Error) {
        super.onAppletLoadFail(error)
        // The loading layout stays in place to show the failure.
        loadingLayout.showFailure(error)
    }
}
