package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

/**
 * Window helpers of the SDK's screens.
 */
object ActivityWindow {
    /** Lets the screen's layout reach under the status bar. */
    @JvmStatic
    fun layoutUnderStatusBar(activity: Activity) {
        val decorView = activity.window.decorView
        // The flags are ORed into the existing ones, so system UI flags already set stay as they
        // were.
        decorView.systemUiVisibility = decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /** Keeps the content of the screen's layout clear of the status bar. */
    @JvmStatic
    fun fitContentToSystemWindows(activity: Activity) {
        // Only the first child of the content frame is changed; with no child, nothing happens.
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)?.fitsSystemWindows = true
    }

    /** Hides the soft keyboard. */
    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // The decor view's token stands for the whole window, so the focused view does not have to
        // be found first.
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }
}
