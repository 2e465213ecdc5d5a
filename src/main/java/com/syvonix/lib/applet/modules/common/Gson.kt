package com.syvonix.lib.applet.modules.common

import com.google.gson.Gson

/**
 * The SDK's one Gson instance.
 */
val gson: Gson = Gson()
