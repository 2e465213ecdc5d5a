package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog

/** The host app's own about page of an applet; false lets the SDK show its built-in page. */
interface AboutAppletHandler {
    /**
     * Returns true when the host showed its own page.
     */
    fun goToAboutPage(context: Context, finAppInfo: FinAppInfo): Boolean

    companion object {
        /** The handler of className (FinAppConfig.aboutAppletHandlerClass); null when none is set or it cannot be made. */
        @JvmStatic
        fun getInstance(className: String?): AboutAppletHandler? = newHandler(className)
    }
}

/** The host app's own setting page of an applet, for the applets it customizes. */
interface IScopeSettingHandler {
    fun customizeSettingPageOnAppletInfo(applet: com.syvonix.lib.applet.db.entity.FinApplet): Boolean

    fun openCustomizeSettingPage(context: Context, applet: com.syvonix.lib.applet.db.entity.FinApplet)

    companion object {
        /** The handler of className (FinAppConfig.scopeSettingHandlerClass); null when none is set or it cannot be made. */
        @JvmStatic
        fun getInstance(className: String?): IScopeSettingHandler? = newHandler(className)
    }
}

/**
 * A null or blank name returns null without loading any class.
 */
internal inline fun <reified T> newHandler(className: String?): T? {
    if (className.isNullOrBlank()) return null
    return try {
        // Needs a no-argument constructor. A class that is not a T gives null through the safe
        // cast, and this is not logged.
        Class.forName(className).getDeclaredConstructor().newInstance() as? T
    } catch (e: ReflectiveOperationException) {
        // Only reflective failures reach this log.
        FLog.e("HandlerLoader", "handler $className", e)
        null
    }
}
