package com.syvonix.lib.applet.utils

/** A screen's size in dp. */
data class ScreenSize(val widthDp: Int, val heightDp: Int)
