/*
 * Returns the shared Gson instance through a function.
 */
package com.syvonix.lib.applet.modules.common

import com.google.gson.Gson

fun getGson(): Gson = gson
