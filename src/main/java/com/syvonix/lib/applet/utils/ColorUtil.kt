package com.syvonix.lib.applet.utils

import android.graphics.Color

/**
 * Example: pure red gives 255 * 299 / 1000 = 76, below 128, so it counts as dark.
 */
object ColorUtil {
    /** Whether the colour is light (perceived brightness, ITU-R BT.601, at least half), so dark text suits it. */
    fun isLightColor(color: Int): Boolean =
        (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 >= 128
}
