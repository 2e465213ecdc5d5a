/*
 * Backs a delegated property with one key in the private "fin_applet_prefs" shared preferences,
 * picking the typed getter and putter by runtime type.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the SDK's shared preferences under key.
 */
class PreferenceDelegate<T>(context: Context, private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {
    private val prefs = context.getSharedPreferences("fin_applet_prefs", Context.MODE_PRIVATE)

    /**
     * The type of default picks the getter, so T should be Long, Int, Boolean or String?; a null
     * default reads as a string, and any other type reaches the String? cast and throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Long -> prefs.getLong(key, default)
        is Int -> prefs.getInt(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        else -> prefs.getString(key, default as String?)
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value as String?)
        }
        // apply writes to disk in the background, while the next getValue already sees the new
        // value.
        editor.apply()
    }
}
