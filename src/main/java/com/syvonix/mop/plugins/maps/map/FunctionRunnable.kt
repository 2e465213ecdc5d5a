/*
 * Wraps a Kotlin lambda as a Runnable and discards the block's result.
 */
package com.syvonix.mop.plugins.maps.map

internal class FunctionRunnable(private val block: () -> Any?) : Runnable {

    override fun run() {
        this.block()
    }

}
