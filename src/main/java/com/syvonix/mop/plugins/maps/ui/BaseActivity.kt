/*
 * Base activity for the plugin's screens: the toolbar home button acts as back, and the status bar
 * colour follows night mode. Subclasses may override getBarColor and call applyStatusBarStyle to
 * apply it.
 */
package com.syvonix.mop.plugins.maps.ui

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ColorUtil

open class BaseActivity : AppCompatActivity() {
    companion object {
        private const val COLOR_WHITE = Color.WHITE
        private const val COLOR_BLACK = Color.BLACK
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    open fun getBarColor(): Int {
        // Masking keeps only the night bits, so only UI_MODE_NIGHT_YES gives black; the undefined
        // and "no" states both give white.
        val nightModeBits = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isNightMode = nightModeBits == Configuration.UI_MODE_NIGHT_YES
        FLog.d("BaseActivity", "isNightMode:$isNightMode")
        return if (isNightMode) COLOR_BLACK else COLOR_WHITE
    }

    protected fun applyStatusBarStyle() {
        // Below API 21 the status bar is left unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            val barColor = this.getBarColor()
            window.statusBarColor = barColor

            if (Build.VERSION.SDK_INT >= 23 && ColorUtil.isLightColor(barColor)) {
                // Dark icons are used on a light bar, such as the white default. The assignment
                // replaces any other systemUiVisibility flags already set.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }
}
