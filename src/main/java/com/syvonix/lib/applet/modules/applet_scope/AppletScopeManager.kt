package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.moremenu.AppletSettingActivity
import com.syvonix.lib.applet.widget.ConfirmDialog

/**
 * The scopes that the user granted or refused to the applet appId, kept where its setting page lists
 * and switches them. A scope is asked once, with a dialog; the answer stands until the setting page
 * changes it.
 */
class AppletScopeManager(private val context: Context, appId: String) {
    /**
     * Each applet has its own preferences file, the one its setting page reads and switches.
     */
    private val scopes = context.getSharedPreferences(AppletSettingActivity.scopePreferences(appId), Context.MODE_PRIVATE)

    /** Tells callback, on the screen's thread, whether every scope of request is granted. */
    fun requestScope(host: Host, request: ScopeRequest, callback: (Boolean) -> Unit) = host.activity.runOnUiThread {
        // The dialog has to be made on the UI thread. runOnUiThread runs the block at once when
        // already on it.
        ask(host, request.scopes, callback)
    }

    private fun ask(host: Host, wanted: List<String>, callback: (Boolean) -> Unit) {
        // Only a scope with no stored answer is asked. Once all are answered, callback gets true
        // only if every one was granted. An empty list gives true.
        val unasked = wanted.firstOrNull { !scopes.contains(it) }
            ?: return callback(wanted.all { scopes.getBoolean(it, false) })
        ConfirmDialog(host.activity).apply {
            // Back and outside taps do not close it, so the user has to pick one of the two
            // buttons.
            setCancelable(false)
            setContent(context.getString(R.string.fin_applet_scope_request, unasked))
            addConfirmButton(context.getString(R.string.fin_applet_scope_allow)) { _, _ ->
                scopes.edit().putBoolean(unasked, true).apply()
                // Asks again for the next scope that has no answer, in list order.
                ask(host, wanted, callback)
            }
            addCancelButton(context.getString(R.string.fin_applet_scope_deny)) { _, _ ->
                scopes.edit().putBoolean(unasked, false).apply()
                // One refusal ends the request with false. The scopes after it are not asked.
                callback(false)
            }
        }.show()
    }
}
