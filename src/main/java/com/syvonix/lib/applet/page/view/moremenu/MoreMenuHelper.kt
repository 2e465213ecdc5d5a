/*
 * Maps each more-menu action to its effect. Some actions open the built-in setting, about or
 * feedback pages. Others send onShareAppMessage or onMoreMenuItemTap to the applet's service
 * through the app host. The rest toggle favorites or debug mode, or restart the applet. Each
 * action that takes an Activity reaches the host through the activity itself.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.applet_debug.AppletDebugManager
import com.syvonix.lib.applet.modules.feedback.FeedbackActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AppletShareEvent
import com.syvonix.lib.applet.modules.report.model.EventPayload
import org.json.JSONObject

/** What the more menu's items do on the applet screen. */
internal object MoreMenuHelper {
    private const val TAG = "MoreMenuHelper"

    /**
     * The cast requires the activity to be a FinAppHomeActivity; any other activity throws
     * ClassCastException.
     */
    private val Activity.appHost: AppHost get() = (this as FinAppHomeActivity).getAppHost()

    /**
     * The title extra may be null; the setting page then shows no title.
     */
    fun goToSettingPage(context: Context, appId: String, appTitle: String?) = context.startActivity(
        Intent(context, AppletSettingActivity::class.java).putExtra(EXTRA_APP_ID, appId).putExtra(EXTRA_APP_TITLE, appTitle)
    )

    fun goToAboutPage(context: Context, appId: String) =
        context.startActivity(Intent(context, AboutAppletActivity::class.java).putExtra(EXTRA_APP_ID, appId))

    /** Adds the applet to the user's favorites, or removes it when it is one. */
    fun requestAppletFavoriteStateChange(activity: FragmentActivity) {
        val host = activity.appHost
        val done = { FLog.d(TAG, "favorite of ${host.appId} changed") }
        val failed = { FLog.d(TAG, "favorite of ${host.appId} not changed") }
        // Only a definite true counts as a favorite, so a null (unknown) state takes the add
        // branch. Both branches only log the outcome.
        if (AppletFavoriteManager.instance.isFavorite(host.finAppConfig.userId, host.appId) == true) {
            AppletFavoriteManager.instance.removeFavorite(host, done, failed)
        } else {
            AppletFavoriteManager.instance.addFavorite(host, done, failed)
        }
    }

    /**
     * Restarts the same applet with no extra start params.
     */
    fun restartApplet(activity: FragmentActivity) = activity.appHost.let { it.restartApplet(it.appId, null, null) }

    fun goToFeedbackPage(appHost: AppHost) = FeedbackActivity.start(appHost.activity, appHost.finAppInfo)

    /**
     * Unlike the share dialog, this sends target "forward" and the page path, and addresses the
     * message to the given web view id.
     */
    fun invokeForwardMenuAction(appHost: AppHost, url: String, webViewId: Int, pagePath: String) =
        appHost.sendToServiceJSBridge("onShareAppMessage",
            JSONObject().put("from", "menu").put("target", "forward").put("path", pagePath).put("webViewUrl", url).toString(), webViewId)

    fun setEnableAppletDebug(activity: FragmentActivity, enable: Boolean) {
        // Writes the flag through a fresh AppletDebugManager for this applet's id.
        AppletDebugManager(activity, activity.appHost.appId).isEnable = enable
    }

    /** Asks the applet what to share of its page, and records the share. */
    fun showShareAppletDialog(activity: FragmentActivity, url: String) {
        val host = activity.appHost
        // The message carries only the origin and URL, with no web view id.
        host.sendToServiceJSBridge("onShareAppMessage", JSONObject().put("from", "menu").put("webViewUrl", url).toString())
        // Records the share through the AppletShareEvent constructor reference, with an empty
        // payload.
        host.record(::AppletShareEvent, EventPayload())
    }

    /** A tap on an item that the applet handles goes to the applet's service. */
    fun miniProgramTypeMenuItemClick(activity: FragmentActivity, menuId: String, url: String, webViewId: Int, pagePath: String) =
        activity.appHost.sendToServiceJSBridge("onMoreMenuItemTap",
            JSONObject().put("menuId", menuId).put("path", pagePath).put("webViewUrl", url).toString(), webViewId)

    /**
     * These keys are read back by AboutAppletActivity and AppletSettingActivity, so the sender and
     * the readers must agree on them.
     */
    const val EXTRA_APP_ID = "appId"
    const val EXTRA_APP_TITLE = "appTitle"
}
