package com.syvonix.lib.applet.api.game

import android.graphics.Paint
import android.graphics.Typeface
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.handler.ApiHandlerAdapter
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FontLoader
import org.json.JSONObject

/**
 * getTextLineHeight: `{data}`, the height (px) of a line in the font given by fontFamily (a font the
 * game loaded, or a system family), fontStyle, fontWeight and fontSize (px): from its ascent to its descent.
 */
class TextLineHeightHandler : ApiHandlerAdapter {
    override fun handleSync(event: String, param: JSONObject): String {
        val family = param.optString("fontFamily")
        // Only the exact strings "bold" and "italic" count. "700" or "oblique" gives the regular
        // style. Both together give BOLD_ITALIC.
        val style = (if (param.optString("fontWeight") == "bold") Typeface.BOLD else 0) or
                (if (param.optString("fontStyle") == "italic") Typeface.ITALIC else 0)
        // Fonts the game loaded are looked up only when the applet screen is a FinAppHomeActivity.
        // Otherwise family is taken as a system family name.
        val loaded = (FinAppEnv.getAppletActivity() as? FinAppHomeActivity)?.let { FontLoader.of(it).getTypeface(family) }
        val paint = Paint().apply {
            typeface = Typeface.create(loaded ?: Typeface.create(family, Typeface.NORMAL), style)
            // Defaults to 16 px.
            textSize = param.optDouble("fontSize", 16.0).toFloat()
        }
        val metrics = paint.fontMetrics
        // ascent is negative and descent positive, so ascent -14.8 with descent 3.9 gives a height
        // of 18.7.
        return apiOk(event).put("data", (metrics.descent - metrics.ascent).toDouble()).toString()
    }
}
