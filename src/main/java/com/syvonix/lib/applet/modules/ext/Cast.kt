package com.syvonix.lib.applet.modules.ext

/** This, as a T (a ClassCastException when it is not one). */
inline fun <reified T> Any.cast(): T = this as T

/**
 * True when this equals any of values; false when no values are given.
 */
fun <T> T.isOneOf(vararg values: T): Boolean = this in values
