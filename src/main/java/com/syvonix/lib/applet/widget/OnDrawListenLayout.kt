package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/**
 * A layout that holds a view drawn elsewhere (a map rendering to a surface of the host); subclasses
 * decide how its touches go.
 */
open class OnDrawListenLayout(context: Context?) : FrameLayout(context!!)
