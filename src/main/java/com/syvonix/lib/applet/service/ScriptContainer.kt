package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

/**
 * Something that runs the applet's scripts (a page, a service or a game container).
 */
interface ScriptContainer {
    /**
     * valueCallback, when given, gets the script's result as a string; null ignores it.
     */
    fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?)
}
