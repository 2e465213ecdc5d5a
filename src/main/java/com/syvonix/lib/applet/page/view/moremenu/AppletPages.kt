package com.syvonix.lib.applet.page.view.moremenu

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.modules.store.FinAppletType

/** The built-in about page: the applet's name, version and description, as its store recorded them. */
class AboutAppletActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes "" rather than null, so the lookup and the fallback title need
        // no null checks.
        val appId = intent.getStringExtra(MoreMenuHelper.EXTRA_APP_ID).orEmpty()
        val store = StoreManager.getInstance(this, false).appletStore()
        // Tries each applet type in enum order, and the first stored match wins. With none, the
        // page shows the appId and a blank version and description.
        val applet = FinAppletType.values().firstNotNullOfOrNull { store.getApplet(appId, it) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(applet?.name ?: appId, getString(R.string.fin_applet_about_version, applet?.version.orEmpty()),
                applet?.description.orEmpty()).forEach { addView(TextView(context).apply { text = it }) }
        })
    }
}

/**
 * The built-in setting page: each permission scope that the applet asked for, with a switch that
 * grants or revokes it.
 */
class AppletSettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(MoreMenuHelper.EXTRA_APP_TITLE)
        // One preferences file per applet, named by scopePreferences. Whatever writes scopes must
        // use the same name.
        val scopes = getSharedPreferences(scopePreferences(intent.getStringExtra(MoreMenuHelper.EXTRA_APP_ID).orEmpty()), MODE_PRIVATE)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            if (scopes.all.isEmpty()) addView(TextView(context).apply { setText(R.string.fin_applet_setting_no_scopes) })
            // Sorted so the switches keep a stable order, because the map from all has none.
            scopes.all.keys.sorted().forEach { scope ->
                addView(Switch(context).apply {
                    text = scope
                    tag = scope
                    // Every value in this file must be a Boolean, since getBoolean throws
                    // ClassCastException on any other type.
                    isChecked = scopes.getBoolean(scope, false)
                    // Each flip is written as it happens. apply updates memory at once and the
                    // disk later.
                    setOnCheckedChangeListener { _, checked -> scopes.edit().putBoolean(scope, checked).apply() }
                })
            }
        })
    }

    companion object {
        /** The preferences that hold an applet's scopes: scope name to granted. */
        @JvmStatic
        fun scopePreferences(appId: String) = "fin_applet_scope_$appId"
    }
}
