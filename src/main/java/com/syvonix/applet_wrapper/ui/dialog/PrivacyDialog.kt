package com.syvonix.applet_wrapper.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.syvonix.applet_wrapper.R

/**
 * Asks for consent to the privacy policy; the user must pick one of the two buttons.
 */
class PrivacyDialog(
    context: Context,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    /**
     * Not cancelable, so back and outside taps do nothing. The dialog closes only through the
     * confirm or cancel button.
     */
    private val dialog = AlertDialog.Builder(context)
        .setTitle(R.string.privacy_title)
        .setMessage(R.string.privacy_message)
        .setCancelable(false)
        .setPositiveButton(R.string.privacy_confirm) { _, _ -> onConfirm() }
        .setNegativeButton(R.string.privacy_cancel) { _, _ -> onCancel() }
        .create()

    fun show() {
        dialog.show()
    }
}
