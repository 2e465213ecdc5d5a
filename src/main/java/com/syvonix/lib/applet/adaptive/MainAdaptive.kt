/*
 * Adapter for FinAppHomeActivity that turns the host's loading page into loading start, error and
 * success hooks. It also defers page-callback registration and onAppConfigLoaded until the app
 * config is ready. onInitialize wires the config listeners and attaches an attach-state listener
 * to the loading page. Attaching records the current visibilities, reports start and adds a global
 * layout listener. That listener reports an error whenever the failure layout turns visible.
 * Detaching reports success and removes the layout listener.
 */
package com.syvonix.lib.applet.adaptive

import android.view.View
import android.view.ViewTreeObserver

import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.HandlerUtils
import com.syvonix.lib.applet.page.HostView

/**
 * 主页 适配器
 */
open class MainAdaptive(activity: FinAppHomeActivity) : BaseAdaptive(activity),
    PageManager.PageCallback {

    companion object {}

    /**
     * Assigned only inside the initialize callbacks, and onInitialize checks isInitialized before
     * reading it.
     */
    lateinit var appConfig: AppConfig

    val appHost: AppHost by lazy { activity.getAppHost() }
    private var loadingVisibility = View.VISIBLE
    private var failureVisibility = View.VISIBLE

    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // This runs on every layout pass, but only a change counts. GONE to VISIBLE fires
            // onAppletLoadingError, VISIBLE to GONE just updates the record, and repeated passes
            // with the same value do nothing.
            loadingPage?.failureLayout?.visibility?.apply {
                if (failureVisibility != this) {
                    if (this == View.VISIBLE) onAppletLoadingError()
                    failureVisibility = this
                }
            }
        }
    }

    private val attachStateListener = object : View.OnAttachStateChangeListener {

        override fun onViewAttachedToWindow(v: View) {
            loadingPage?.let {
                // Taking the real visibilities at attach means a failure layout that is already
                // visible is not reported as a new error.
                loadingVisibility = it.loadingLayout.visibility
                failureVisibility = it.failureLayout.visibility
            }
            onAppletLoadingStart()
            v.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Removal of the loading page from the window is what reports success here. The
            // failure state is not consulted.
            onAppletLoadingSuccess()
            v.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }

    }

    override fun onInitialize() {
        // Without a config, registration waits for the host's config-ready event. The page
        // callback is posted to the main handler and is skipped if getPageManager returns null.
        if (!this::appConfig.isInitialized) {
            appHost.addOnAppConfigReadyListener(object : Host.OnAppConfigReadyListener {
                override fun onAppConfigReady(appConfig: AppConfig) {
                    HandlerUtils.mainHandler().post {
                        val pageManager = appHost.getPageManager()
                        pageManager?.addPageCallback(this@MainAdaptive)
                    }

                    // onAppConfigLoaded runs only once the config's own initialize callback fires,
                    // not at the ready event.
                    appConfig.addOnInitializeCallback(object : AppConfig.OnInitializeCallback {
                        override fun onInitialized(appConfig: AppConfig) {
                            this@MainAdaptive.appConfig = appConfig
                            onAppConfigLoaded(appConfig)
                        }
                    })
                }
            })
        } else {
            // With a config already set, only the initialize callback is registered again, and the
            // page callback is not added a second time.
            appConfig.addOnInitializeCallback(object : AppConfig.OnInitializeCallback {
                override fun onInitialized(appConfig: AppConfig) {
                    this@MainAdaptive.appConfig = appConfig
                    onAppConfigLoaded(appConfig)
                }
            })
        }
        // If getLoadingPage returns null, no loading hooks fire. A page already attached does not
        // trigger onViewAttachedToWindow for its current attachment.
        loadingPage?.addOnAttachStateChangeListener(attachStateListener)
    }

    open fun onAppletLoadingStart() {
        FLog.d("MainAdaptive", "onAppletLoadingStart")
    }

    open fun onAppletLoadingError() {
        FLog.d("MainAdaptive", "onAppletLoadingError")
    }

    open fun onAppletLoadingSuccess() {
        FLog.d("MainAdaptive", "onAppletLoadingSuccess")
    }

    open fun onReset() {
    }

    open fun onAppConfigLoaded(appConfig: AppConfig) {
    }

    override fun onPagePushed(page: HostView) {
    }

    override fun onPagePopped(page: HostView, topPage: HostView) {
    }

    override fun onPageReplaced(page: HostView) {
    }

    /**
     * Queried from the host on every access, not cached.
     */
    val loadingPage: IFinAppletLoadingPage?
        get() {
            return appHost.getLoadingPage()
        }
}
