// Placeholder: only the names LocationPlugin calls, so that the plug-in builds before the location screen
// (LocationActivity.kt, excluded in the pom) is brought in. Delete this file then.
package com.syvonix.mop.plugins.maps.location.chooseopen

import android.app.Activity
import android.content.Context
import android.content.Intent

class LocationActivity : Activity() {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun createIntent(context: Context, appId: String, sdk: String, latitude: Double, longitude: Double, scale: Double,
                         name: String, address: String) = Intent(context, LocationActivity::class.java)

        @Suppress("UNUSED_PARAMETER")
        fun createIntent(context: Context, appId: String, sdk: String, latitude: Double?, longitude: Double?) =
            Intent(context, LocationActivity::class.java)
    }
}
