package com.syvonix.lib.applet.model

/** Why an applet could not be loaded. */
class Error(val code: Int, val title: String, val message: String)
