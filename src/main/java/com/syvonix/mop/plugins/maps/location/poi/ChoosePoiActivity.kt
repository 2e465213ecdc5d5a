// Placeholder: only the names LocationPlugin calls, until the POI chooser's issue writes the screen.
package com.syvonix.mop.plugins.maps.location.poi

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.mop.plugins.maps.location.model.PoiResult

class ChoosePoiActivity : Activity() {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun createIntent(context: Context, sdk: String, appId: String) = Intent(context, ChoosePoiActivity::class.java)

        @Suppress("UNUSED_PARAMETER")
        fun parseResult(data: Intent?): PoiResult? = null
    }
}
