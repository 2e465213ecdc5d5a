/*
 * Stateless singleton that implements a function type, so it can be passed as a lambda that only
 * hides a LocationActivity's soft keyboard.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.util.view.KeyboardUtils.hideKeyboard

internal object HideKeyboardOnly : (LocationActivity) -> Unit {
    override fun invoke(activity: LocationActivity) {
        hideKeyboard(activity)
    }
}
