package com.syvonix.lib.applet.widget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/** A dialog that asks the user to confirm: its content, a confirm button and a cancel button. */
class ConfirmDialog(context: Context) : AlertDialog(context) {

    fun setContent(text: String) = setMessage(text)

    /**
     * Buttons set with setButton take effect only when added before the dialog is shown.
     */
    fun addConfirmButton(text: String, listener: (DialogInterface?, Int) -> Unit) =
        setButton(BUTTON_POSITIVE, text) { dialog, which -> listener(dialog, which) }

    /**
     * A null listener still adds the button; pressing it just dismisses the dialog.
     */
    fun addCancelButton(text: String, listener: ((DialogInterface?, Int) -> Unit)?) =
        setButton(BUTTON_NEGATIVE, text) { dialog, which -> listener?.invoke(dialog, which) }
}
