package com.syvonix.mop.plugins.maps.recycler

/** A row of [Adapter]: its data, its layout and the factory of its holder. */
abstract class ItemDelegate<T>(val data: T) {
    /**
     * This value also serves as the adapter's view type, so it must be a layout resource id.
     */
    abstract fun getLayoutRes(): Int

    /**
     * Rows with the same layout must return holders of the same kind.
     */
    abstract fun getHolderFactory(): ViewHolderFactory<out ItemHolder<*>>
}
