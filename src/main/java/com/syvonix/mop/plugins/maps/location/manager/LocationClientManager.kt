/*
 * Runs one-shot location requests for a host. Each call creates a single-update, no-background
 * client through LocationUtils and tracks it in locationClients until it finishes. It also wraps
 * the caller's callback, so the host is told location is in use from start until result or
 * failure. destroyAll tears down every request still open.
 */
package com.syvonix.mop.plugins.maps.location.manager

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.location.LocationUtils

class LocationClientManager(private val host: Host) {

    private val locationClients by lazy { ArrayList<ILocationClient>() }
    /**
     * One id per manager, so all of its requests notify and cancel usage under the same id.
     */
    private val hashId = hashCode()

    fun requestLocation(highAccuracy: Boolean, coordType: CoordType, callback: LocationCallback) {
        // May still be null if the client reports a failure while it is being created
        var locationClient: ILocationClient? = null
        // The wrapper removes its own client from the list once it reports a result or failure, so
        // the list holds only running requests.
        val wrapper = object : LocationCallback {
            override fun onStartLocation() {
                callback.onStartLocation()
                if (host is AppHost) {
                    host.notifyUsingLocation(hashId)
                }
            }

            override fun onFailure(msg: String) {
                locationClients.remove(locationClient)
                callback.onFailure(msg)
                if (host is AppHost) {
                    host.cancelUsing(hashId)
                }
            }

            override fun onLocationResult(location: Location) {
                locationClients.remove(locationClient)
                callback.onLocationResult(location)
                if (host is AppHost) {
                    host.cancelUsing(hashId)
                }
            }
        }
        // When no client can be created, the caller gets onFailure and nothing is added or
        // started.
        locationClient =
                LocationUtils.createLocationClient(host.activity, true, false, highAccuracy, coordType, wrapper)
                        ?: return callback.onFailure("no location client can be used")
        locationClients.add(locationClient)
        locationClient.startLocation()
    }

    fun destroyAll() {
        // Destroys only clients that have not yet reported, then cancels this manager's host
        // usage.
        for (locationClient in locationClients) {
            locationClient.destroy()
        }
        locationClients.clear()
        if (host is AppHost) {
            host.cancelUsing(hashId)
        }
    }

}
