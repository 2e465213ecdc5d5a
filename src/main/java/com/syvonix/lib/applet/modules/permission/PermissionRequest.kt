package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat

/** A request for the permissions that the app does not hold yet; [PermissionRequest.go] runs it. */
fun Activity.askForPermissions(vararg permissions: String): PermissionRequest =
    PermissionRequest(this, permissions.toList())

class PermissionRequest internal constructor(
    private val activity: Activity,
    private val permissions: List<String>
) {
    // Both callbacks default to doing nothing, so one left unset is simply skipped.
    private var onGranted: () -> Unit = {}
    private var onDenied: (List<String>) -> Unit = {}

    fun onGranted(callback: () -> Unit) = apply { onGranted = callback }

    /** [callback] gets the permissions that were refused. */
    fun onDenied(callback: (List<String>) -> Unit) = apply { onDenied = callback }

    /**
     * For an applet that is not allowed the permissions. This build keeps no per-applet permission
     * settings, so no applet is refused and [callback] is not kept.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onDisallowByApplet(callback: () -> Unit) = this

    // Results arrive through a headless fragment. commitAllowingStateLoss lets the request start
    // even after the activity's state is saved.
    fun go() {
        // Only the permissions not yet granted are asked for; when none are missing, onGranted
        // runs at once and no fragment is added.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        when {
            missing.isEmpty() -> onGranted()
            // Before Android M a permission is held from install or not at all.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> onDenied(missing)
            else -> activity.fragmentManager.beginTransaction()
                .add(PermissionFragment().also { it.request = this; it.missing = missing }, null)
                .commitAllowingStateLoss()
        }
    }

    internal fun onResult(permissions: Array<out String>, grantResults: IntArray) {
        // A permission with no matching grant result counts as denied.
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) onGranted() else onDenied(denied)
    }
}

/** The headless fragment that asks the system for the permissions and hands the answer to its request. */
@Suppress("DEPRECATION")
class PermissionFragment : Fragment() {
    internal var request: PermissionRequest? = null
    internal var missing: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment recreated by the system has lost its request.
        if (request == null) {
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        } else {
            requestPermissions(missing.toTypedArray(), REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The fragment removes itself before handing on the result, so each fragment serves
        // exactly one request.
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        request?.onResult(permissions, grantResults)
    }

    private companion object {
        const val REQUEST_CODE = 1
    }
}
