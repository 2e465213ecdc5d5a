package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.handler.ApiHandler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FontLoader
import org.json.JSONObject

/** JS APIs of a mini-game, each name served by its handler. */
abstract class GameApi(activity: FinAppHomeActivity) : BaseApi(activity) {
    /** The game screen's fonts, and the news of its subpackages. */
    val fontLoader: FontLoader = FontLoader.of(activity)

    /**
     * Read on every apis() and invoke call. ApisManager.add reads the names once, so a handler
     * added afterwards is never routed here.
     */
    abstract fun getHandlers(): Map<String, ApiHandler>

    /** The handlers' names, read when asked: a subclass makes its handlers after this class is made. */
    override fun apis(): Array<String> = getHandlers().keys.toTypedArray()

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Through ApisManager this reads "<event>:fail no handler".
        val handler = getHandlers()[event] ?: return callback.fail("no handler")
        handler.handle(event, param, callback)
    }
}
