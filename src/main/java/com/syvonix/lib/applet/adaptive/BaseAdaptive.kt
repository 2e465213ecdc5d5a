/*
 * Adapter bound to a FragmentActivity that receives configuration changes through
 * ActivityHooker.AdaptiveCallback and splits them into orientation, UI mode and smallest-width
 * hooks. It snapshots the three values from the activity's configuration at construction. On each
 * change it compares them, fires the matching hook with new and old values, and then stores the
 * new value. The lifecycle hooks are empty for subclasses to fill.
 */
package com.syvonix.lib.applet.adaptive

import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import android.view.View

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 小程序适配器
 * 用于处理各种适配场景
 */
open class BaseAdaptive(val activity: FragmentActivity) :
    ActivityHooker.AdaptiveCallback {

    companion object

    val decorView: View get() = activity.window.decorView
    /**
     * The hooker is looked up on first access, not at construction.
     */
    val hooker by lazy {
        ActivityHooker.get(activity)
    }

    /**
     * Both snapshots are writable only here, so onConfigurationChanged is the sole place that
     * advances them.
     */
    var orientation: Int = activity.resources.configuration.orientation
        private set
    var uiMode: Int = activity.resources.configuration.uiMode
        private set
    private var smallestScreenWidthDp: Int = activity.resources.configuration.smallestScreenWidthDp

    open fun onInitialize() {}

    open fun onRestoreState(savedInstanceState: Bundle?) {}

    open fun onRelease() {}

    /**
     * Float mode exists only for FinAppHomeActivity, and a null uiConfig or floatWindowConfig
     * yields false.
     */
    fun isFloatMode(): Boolean {
        if (activity is FinAppHomeActivity) {
            val finAppConfig = activity.getAppHost().finAppConfig
            return finAppConfig.uiConfig?.floatWindowConfig?.floatMode ?: false
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val orientation = newConfig.orientation
        if (orientation != this.orientation) {
            // The hook runs before the field updates, so inside it this.orientation still holds
            // the old value. For example, rotating from portrait to landscape calls
            // onOrientationChanged(LANDSCAPE, PORTRAIT).
            onOrientationChanged(orientation, this.orientation)
            this.orientation = orientation
        }

        val uiMode = newConfig.uiMode
        if (uiMode != this.uiMode) {
            onUiModeChanged(uiMode, this.uiMode)
            this.uiMode = uiMode
        }

        val smallestScreenWidthDp = newConfig.smallestScreenWidthDp
        if (smallestScreenWidthDp != this.smallestScreenWidthDp) {
            // A width going from 600 dp to 720 dp calls onScreenWidthChanged(720, 600). An
            // unchanged value fires nothing.
            onScreenWidthChanged(smallestScreenWidthDp, this.smallestScreenWidthDp)
            this.smallestScreenWidthDp = smallestScreenWidthDp
        }
    }

    open fun onOrientationChanged(newOrientation: Int, oldOrientation: Int) {
    }

    open fun onUiModeChanged(newUiMode: Int, oldUiMode: Int) {
    }

    open fun onScreenWidthChanged(newSmallestScreenWidthDp: Int, oldSmallestScreenWidthDp: Int) {
    }

}
