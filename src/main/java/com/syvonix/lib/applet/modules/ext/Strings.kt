/*
 * Helpers for nullable strings and Ints, mostly mapping null to a default, plus a StringUtils
 * object that Java callers can use through @JvmStatic.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context

fun String?.emptyIfNull(): String = this ?: ""

fun String?.orDefault(): String = this ?: ""

fun Int?.orDefault(default: Int): Int = this ?: default

/**
 * Only null becomes ""; a non-null value, empty or not, comes back unchanged.
 */
fun String?.ifNullOrEmpty(): String = this ?: ""

fun String?.notNull(): String = this ?: ""

/**
 * False for null, for "" and for whitespace-only text such as "  ".
 */
fun String?.hasText(): Boolean = !isNullOrBlank()

/** A string of the SDK's resources, in the context's locale. */
fun Context.getLocalResString(resId: Int): String = resources.getString(resId)

object StringUtils {
    // fallback is called only when value is null or blank, so its cost is paid only then.
    @JvmStatic
    fun ifNullOrBlank(value: String?, fallback: () -> String): String = if (value.isNullOrBlank()) fallback() else value

    @JvmStatic
    fun isNotNullOrEmpty(value: String?): Boolean = !value.isNullOrEmpty()

    /** The value trimmed; null when blank. */
    @JvmStatic
    fun normalize(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
}
