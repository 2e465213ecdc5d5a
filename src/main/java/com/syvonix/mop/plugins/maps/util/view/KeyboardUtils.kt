package com.syvonix.mop.plugins.maps.util.view

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.syvonix.lib.applet.modules.ext.ActivityWindow

/** Hides the soft keyboard of a screen or of one view. */
object KeyboardUtils {
    /**
     * Hides the keyboard for whatever the activity's window has focused.
     */
    fun hideKeyboard(activity: Activity) = ActivityWindow.hideSoftKeyboard(activity)

    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view must be attached to a window for its token to name the window that holds the
        // keyboard.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
