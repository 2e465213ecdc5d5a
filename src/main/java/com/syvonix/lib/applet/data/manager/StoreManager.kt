/*
 * Keeps two JSON records in shared preferences behind one instance per application context:
 * installed applets, keyed by id and type, and a list of used applets for each user. Every write
 * reads the stored value, changes it in memory and saves it with apply, so later reads in the
 * process see the change at once.
 */
package com.syvonix.lib.applet.data.manager

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.store.FinAppletType

/**
 * The store's records on the device: the installed applets and each user's used applets, kept as
 * JSON in shared preferences.
 */
class StoreManager private constructor(private val context: Context) {
    private val appletStore = AppletStore(context)
    private val usedAppletManager = UsedAppletManager(context)

    fun appletStore(): AppletStore = appletStore

    fun usedAppletManager(): UsedAppletManager = usedAppletManager

    /**
     * The type's value is part of the key, so an id saved as two types keeps two separate entries.
     */
    class AppletStore(context: Context) {
        private val prefs = context.getSharedPreferences("fin_applet_store", Context.MODE_PRIVATE)

        fun saveApplet(applet: FinApplet) {
            prefs.edit().putString(key(applet.id, FinAppletType.parse(applet.appletType)), gson.toJson(applet)).apply()
        }

        fun getApplet(appId: String, appletType: FinAppletType): FinApplet? =
            prefs.getString(key(appId, appletType), null)?.let { gson.fromJson(it, FinApplet::class.java) }

        private fun key(appId: String, appletType: FinAppletType) = "$appId#${appletType.value}"
    }

    /** Most recently used first. */
    class UsedAppletManager(context: Context) {
        private val prefs = context.getSharedPreferences("fin_used_applets", Context.MODE_PRIVATE)
        /**
         * The element type goes through a TypeToken because a plain List class loses FinApplet at
         * run time, and Gson would then build maps instead.
         */
        private val listType = object : TypeToken<List<FinApplet>>() {}.type

        fun addUsedApplet(applet: FinApplet, userId: String?) {
            // Drops any older entry with the same id and puts the applet first, so each id appears
            // once: adding A to [B, A] gives [A, B].
            val applets = listOf(applet) + getUsedApplets(userId).filter { it.id != applet.id }
            // A null userId is stored under the same key as an empty one, so both share one list.
            prefs.edit().putString(userId.orEmpty(), gson.toJson(applets)).apply()
        }

        fun removeUsedApplet(appId: String, userId: String?) {
            // Writes the filtered list even when appId was not in it, so a user with no list ends
            // up with an empty one stored.
            prefs.edit().putString(userId.orEmpty(), gson.toJson(getUsedApplets(userId).filter { it.id != appId })).apply()
        }

        /**
         * With no stored list this gives an empty list, not null.
         */
        fun getUsedApplets(userId: String?): List<FinApplet> =
            prefs.getString(userId.orEmpty(), null)?.let { gson.fromJson<List<FinApplet>>(it, listType) }.orEmpty()
    }

    companion object {
        @Volatile
        private var instance: StoreManager? = null

        @JvmStatic
        fun getInstance(context: Context, isMultiProcess: Boolean): StoreManager =
            synchronized(this) {
                // Reuses the instance only while it holds this application context; a call with a
                // different one replaces it. The lock keeps two threads from building two
                // instances.
                instance?.takeIf { it.context === context.applicationContext }
                    ?: StoreManager(context.applicationContext).also { instance = it }
            }
    }
}
