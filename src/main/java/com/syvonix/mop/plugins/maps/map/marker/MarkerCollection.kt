package com.syvonix.mop.plugins.maps.map.marker

import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.Marker

/**
 * The markers of one map SDK (M, made from options O) that the cluster manager draws, in caches
 * (single items, clusters); the map's marker and info window taps go to the cache that drew the
 * marker, else to the marker click listener (a plain marker) and the info window click listener (a callout).
 */
abstract class MarkerCollection<M, O> {
    /**
     * Maps each SDK marker to the cache that drew it, kept in drawing order. Markers made outside
     * Cache.addMarker never enter it.
     */
    private val owners = LinkedHashMap<M, Cache>()
    private val creator by lazy { newCreator() }
    private var markerClickListener: ClusterManager.OnClusterMarkerClickListener<M>? = null
    private var infoWindowClickListener: ClusterManager.ModelConsumer<M>? = null

    /** The markers the caches drew. */
    val markers: Collection<M> get() = owners.keys.toList()

    /** Sends the map's marker taps, info window taps and info window views here. */
    abstract fun bindMapListeners()

    abstract fun newCreator(): MarkerCreator

    /** Takes the SDK's marker off the map. */
    abstract fun removeMarker(marker: M)

    fun handleInfoWindowClick(marker: M) {
        infoWindowClickListener?.accept(marker)
    }

    /**
     * The drawing cache's listener comes first. A cache with no listener, or a marker with no
     * cache, falls to the collection listener, and an unhandled tap returns false.
     */
    fun handleMarkerClick(marker: M): Boolean =
        owners[marker]?.onClick?.invoke(marker) ?: markerClickListener?.onClusterMarkerClick(marker) ?: false

    fun setOnMarkerClickListener(listener: ClusterManager.OnClusterMarkerClickListener<M>) {
        markerClickListener = listener
    }

    fun setOnInfoWindowClickListener(listener: ClusterManager.ModelConsumer<M>) {
        infoWindowClickListener = listener
    }

    fun createCache() = Cache()

    /** Made just before a marker of a cache. */
    protected fun collect(marker: M) {
        // With no addMarker in progress, creating is null and the marker is not recorded, so no
        // cache owns it and no cache's clear() removes it.
        owners[marker] = creating ?: return
    }

    private var creating: Cache? = null

    /** Makes the SDK's marker from options (and the applet's marker, if it is one). */
    abstract inner class MarkerCreator {
        abstract fun obtainMarker(opts: O, marker: Marker?): M
    }

    /** The markers one part of the cluster manager drew, and its tap listener. */
    inner class Cache {
        internal var onClick: ((M) -> Boolean)? = null

        fun addMarker(options: O, model: Marker?): M {
            // Set around obtainMarker so collect(), called from inside it, knows the owning cache.
            // The finally resets it even when creation throws.
            creating = this
            try {
                return creator.obtainMarker(options, model)
            } finally {
                creating = null
            }
        }

        fun setOnMarkerClickListener(listener: (M) -> Boolean) {
            onClick = listener
        }

        /**
         * filterValues builds a new map first, so removing from owners inside the loop throws no
         * ConcurrentModificationException.
         */
        fun clear() = owners.filterValues { it === this }.keys.forEach {
            owners.remove(it)
            removeMarker(it)
        }
    }
}
