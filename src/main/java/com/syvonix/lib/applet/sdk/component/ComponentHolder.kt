/*
 * Wraps a view holding a component host, forwarding activity results to it and tearing it down.
 */
package com.syvonix.lib.applet.sdk.component

import android.content.Intent
import android.view.View
import android.view.ViewGroup

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.ActivityUtils

class ComponentHolder(val view: View) {

    /**
     * Null when the container is missing, has no host, or its host is not a ComponentHost.
     */
    private fun findComponentHost(): ComponentHost? {
        (view.findViewById<Host.HostContainer>(R.id.hostContainer))
            ?.host?.let {
                return it as? ComponentHost
            }
        return null
    }

    fun destroy() {
        findComponentHost()?.let {
            // A destroyed activity returns from destroy here, so the host is not torn down and the
            // view stays attached.
            if (ActivityUtils.isActivityDestroyed(it.activity)) {
                return
            }
            it.onDestroy()
            it.removeHostView()
        }

        (view.parent as? ViewGroup)?.removeView(view)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        findComponentHost()?.let {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }
}
