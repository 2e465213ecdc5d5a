/*
 * Wraps a function returning any value as a Runnable and discards that value when run.
 */
package com.syvonix.mop.plugins.maps.map.control

internal class InvokeRunnable(private val function: () -> Any) : Runnable {
    override fun run() {
        function()
    }
}
