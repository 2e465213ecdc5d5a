/*
 * Builds a full-size white panel with two centred labels, one with the loading message and one for
 * a failure message. update switches the loading label and the whole panel on or off, and
 * showFailure fills in the failure label, shows it and hides the loading one.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.model.Error

/**
 * What the applet screen shows until its page is ready: a loading message, or why the load failed.
 */
class LoadingLayout(context: Context) : IFinAppletLoadingPage(context) {
    override val loadingLayout: TextView = label(context, context.getString(R.string.fin_applet_loading))
    /**
     * Starts hidden; only showFailure sets its text and makes it visible.
     */
    override val failureLayout: TextView = label(context, "").apply { visibility = View.GONE }

    init {
        setBackgroundColor(Color.WHITE)
        addView(loadingLayout)
        addView(failureLayout)
    }

    /** Shows the loading message while loading, and the whole layout while visible. */
    fun update(loading: Boolean, visible: Boolean) {
        loadingLayout.visibility = if (loading) View.VISIBLE else View.GONE
        // Turning loading on also hides any earlier failure text, but turning it off leaves the
        // failure label as it was.
        if (loading) failureLayout.visibility = View.GONE
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showFailure(error: Error) {
        failureLayout.text = context.getString(R.string.fin_applet_load_failed, error.message, error.code)
        failureLayout.visibility = View.VISIBLE
        loadingLayout.visibility = View.GONE
        visibility = View.VISIBLE
    }

    private fun label(context: Context, text: String) = TextView(context).apply {
        this.text = text
        setTextColor(Color.DKGRAY)
        gravity = Gravity.CENTER
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
}
