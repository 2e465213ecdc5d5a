package com.syvonix.mop.plugins.maps.map.clustering.cluster.algorithm

import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterItem
import com.syvonix.mop.plugins.maps.map.model.LatLng
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * The items to cluster and their clusters at a zoom. Changes and reads of the clusters go between
 * [begin] and [end].
 */
interface ClusterItems<T : ClusterItem> {
    /** Items whose points fall in one square of this many px (at the zoom) form one cluster. */
    var gridSize: Int
    /** A copy of the items. */
    val items: Collection<T>

    fun begin()
    fun end()
    fun add(items: Collection<T>): Boolean
    fun removeItem(item: T): Boolean
    fun clearItems()
    /** Drops what was worked out before, so the next clusters come from the items as they are. */
    fun doCluster()
    fun getClusters(zoom: Float): Set<Cluster<T>>
}

/** Items with the camera signature they are clustered for. */
interface ClusterStrategy<T : ClusterItem> : ClusterItems<T> {
    fun setSignature(signature: Any?)

    /** Whether every camera change (not only a zoom change) needs new clusters. */
    fun isFixedSignature(): Boolean
}

/** Clusters by squares of [gridSize] px on the Web Mercator plane of the zoom (256 px world at zoom 0). */
class BaseClusterStrategy<T : ClusterItem> : ClusterStrategy<T> {
    private val lock = ReentrantLock()
    /**
     * Kept in insertion order. An item equal to one already held is added once, and clusters come
     * out in the order their first item was added.
     */
    private val all = LinkedHashSet<T>()
    override var gridSize = 60
    override val items: Collection<T> get() = lock.withLock { all.toList() }

    /**
     * begin takes the same reentrant lock the other members take, so they still work on the thread
     * holding it. Each begin needs an end on that thread, because unlock from any other thread
     * throws IllegalMonitorStateException.
     */
    override fun begin() = lock.lock()
    override fun end() = lock.unlock()
    override fun add(items: Collection<T>) = lock.withLock { all.addAll(items) }
    override fun removeItem(item: T) = lock.withLock { all.remove(item) }
    override fun clearItems() = lock.withLock { all.clear() }
    override fun doCluster() {}
    override fun setSignature(signature: Any?) {}
    override fun isFixedSignature() = false

    override fun getClusters(zoom: Float): Set<Cluster<T>> = lock.withLock {
        // World width in px at this zoom, e.g. zoom 2 gives 1024. Fractional zooms give widths in
        // between.
        val world = 256 * 2.0.pow(zoom.toDouble())
        val squares = LinkedHashMap<Pair<Double, Double>, MutableList<T>>()
        all.forEach {
            // Longitude -180..180 maps to 0..world, e.g. longitude 0 at zoom 0 gives x 128.
            val x = (it.position.longitude + 180) / 360 * world
            // Mercator y grows southward, so latitude 0 gives world / 2.
            val y = (1 - ln(tan(PI / 4 + Math.toRadians(it.position.latitude) / 2)) / PI) / 2 * world
            // floor puts each point in its square, e.g. x 130 with gridSize 60 is column 2.
            squares.getOrPut(floor(x / gridSize) to floor(y / gridSize)) { mutableListOf() }.add(it)
        }
        // Every occupied square becomes a cluster, even a square holding one item.
        squares.values.mapTo(LinkedHashSet()) { StaticCluster(it) }
    }
}

/** Keeps the clusters of each whole zoom until the items or the grid change. */
class ClusterCache<T : ClusterItem>(private val strategy: BaseClusterStrategy<T>) : ClusterItems<T> by strategy {
    private val clusters = HashMap<Int, Set<Cluster<T>>>()

    /**
     * The cached squares were cut at the old size, so setting a new size drops them.
     */
    override var gridSize: Int
        get() = strategy.gridSize
        set(value) {
            strategy.gridSize = value
            doCluster()
        }

    /**
     * The cache is dropped on every change, even when nothing was added or removed.
     */
    override fun add(items: Collection<T>) = strategy.add(items).also { doCluster() }
    override fun removeItem(item: T) = strategy.removeItem(item).also { doCluster() }
    override fun clearItems() = strategy.clearItems().also { doCluster() }
    override fun doCluster() = synchronized(clusters) { clusters.clear() }

    override fun getClusters(zoom: Float): Set<Cluster<T>> {
        synchronized(clusters) { clusters[zoom.toInt()] }?.let { return it }
        // Zoom is truncated, e.g. 14.7 reads and fills the entry for 14, so 14.0 to 14.99 share
        // one set. The strategy runs outside the cache lock, so two misses may both compute, and
        // the later result stays.
        return strategy.getClusters(zoom.toInt().toFloat()).also { synchronized(clusters) { clusters[zoom.toInt()] = it } }
    }
}

/** The cached clusters as the cluster manager's strategy: they are kept by zoom, so a camera's signature changes nothing. */
class ClusterCacheWrapper<T : ClusterItem>(private val cache: ClusterCache<T>) : ClusterStrategy<T>, ClusterItems<T> by cache {
    override fun setSignature(signature: Any?) {}

    override fun isFixedSignature() = false
}

/** Items and their mean point. */
class StaticCluster<T : ClusterItem>(private val members: List<T>) : Cluster<T> {
    /**
     * Plain mean of the latitudes and of the longitudes, e.g. (10, 20) and (12, 24) give (11, 22).
     */
    override fun getPosition() = LatLng(members.sumOf { it.position.latitude } / members.size, members.sumOf { it.position.longitude } / members.size)

    override fun getCount() = members.size

    override fun getItems(): Collection<T> = members
}
