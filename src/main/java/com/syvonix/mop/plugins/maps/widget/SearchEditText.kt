package com.syvonix.mop.plugins.maps.widget

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** A search field: the keyboard's search action hands the text to the search listener. */
class SearchEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {

    fun setOnSearchListener(listener: (String) -> Unit) {
        // This replaces any editor action listener set earlier on this field.
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The text is passed as typed, without trimming, and may be empty.
                listener(text.toString())
                // Returning true consumes the search action. Returning false leaves other actions
                // to their default handling.
                true
            } else {
                false
            }
        }
    }
}
