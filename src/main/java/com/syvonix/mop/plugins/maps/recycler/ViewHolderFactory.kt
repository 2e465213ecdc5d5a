/*
 * Creates a holder of type T from an inflated item view.
 */
package com.syvonix.mop.plugins.maps.recycler

import android.view.View

interface ViewHolderFactory<T : ItemHolder<*>> {
    fun create(view: View): T
}
