package com.syvonix.applet_wrapper.tool

import android.content.Context

/**
 * The user's answer to the privacy dialog, kept in the app's preferences.
 */
object PrivacyTools {
    private const val PREFS = "privacy"
    private const val KEY_CONFIRM = "privacy_confirm"

    /**
     * False until setPrivacyConfirm has stored an answer, so a fresh install reads as not
     * confirmed.
     */
    fun isPrivacyConfirm(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONFIRM, false)

    fun setPrivacyConfirm(context: Context, confirm: Boolean) {
        // apply() writes to disk in the background. The next read in this process already sees the
        // new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CONFIRM, confirm).apply()
    }
}
