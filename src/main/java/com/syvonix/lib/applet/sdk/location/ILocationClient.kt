package com.syvonix.lib.applet.sdk.location

/** A client of a location service: it reports its fixes to its [LocationCallback]. */
interface ILocationClient {
    /**
     * Begins reporting fixes to the callback.
     */
    fun startLocation()

    /**
     * After stop, the client can be started again; after destroy it cannot.
     */
    fun stopLocation()

    /** Stops the client for good: its callback hears nothing more. */
    fun destroy()
}
