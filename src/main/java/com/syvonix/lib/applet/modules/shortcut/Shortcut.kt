package com.syvonix.lib.applet.modules.shortcut

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Asks Android to pin a shortcut of the applet to the home screen; the shortcut opens the host
 * app with the applet's id and the page (url) it was added from.
 */
fun addToDesktop(activity: Activity, finAppInfo: FinAppInfo, url: String) {
    // Nothing happens when the system gives no ShortcutManager.
    val shortcutManager = activity.getSystemService(ShortcutManager::class.java) ?: return
    // Without a launch intent, a bare ACTION_MAIN intent is used; in both cases its action is
    // changed to ACTION_VIEW.
    val launch = (activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: Intent(Intent.ACTION_MAIN))
        .setAction(Intent.ACTION_VIEW)
        .putExtra("appId", finAppInfo.appId)
        .putExtra("url", url)
    // A missing or blank title falls back to the appId.
    val title = finAppInfo.appTitle?.takeIf { it.isNotBlank() } ?: finAppInfo.appId
    // The shortcut id is fixed per applet, so pinning the same applet again reuses the same id.
    val shortcut = ShortcutInfo.Builder(activity, "applet_${finAppInfo.appId}")
        .setShortLabel(title)
        .setIcon(Icon.createWithResource(activity, R.drawable.fin_applet_more_menu_item_desktop))
        .setIntent(launch)
        .build()
    shortcutManager.requestPinShortcut(shortcut, null)
}
