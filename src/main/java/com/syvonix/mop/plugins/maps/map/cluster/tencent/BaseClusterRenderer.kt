/*
 * Draws a set of clusters on any map SDK through abstract hooks. render keeps the clusters and
 * draws them; onCameraIdle draws the same clusters again for the new visible region. Each drawing
 * first removes all markers. A one-item cluster is drawn into the primary cache with its model,
 * and a larger cluster is drawn into the secondary cache as a count icon. clusterOfMarker links
 * each count marker back to its cluster, so cluster clicks can find it.
 */
package com.syvonix.mop.plugins.maps.map.cluster.tencent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterItem
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.util.dimen.dip

/**
 * Draws clusters with any map SDK (markers M, their options O, icons BD): an item alone is drawn
 * as its own marker, a cluster of several as one marker with their count (unless the cluster
 * manager is not enabled: then the page draws it). Only what lies in the visible region is drawn,
 * so the clusters are drawn again when the camera stops.
 */
abstract class BaseClusterRenderer<T : ClusterItem, M, O, BD>(
    private val context: Context,
    private val clusterManager: ClusterManager<T, M, O>
) : ClusterRenderer<T, M>, ClusterManager.CameraIdleListener {
    /**
     * The clusters last passed to render; camera-idle redraws reuse them.
     */
    private var clusters: Set<Cluster<T>> = emptySet()
    /**
     * Filled only for count markers in the secondary cache, and emptied whenever the markers are
     * removed.
     */
    private val clusterOfMarker = HashMap<M, Cluster<T>>()
    private var itemListener: ClusterManager.ItemListener<T>? = null
    private var clusterIndexListener: ClusterManager.ClusterIndexListener<T>? = null
    private var clusterConsumer: ClusterManager.ClusterConsumer<M, T>? = null

    abstract fun getVisibleBounds(projection: Any): Any
    abstract fun getProjection(): Any
    abstract fun getZoomLevel(): Float
    abstract fun isInBounds(visibleBounds: Any, point: LatLng): Boolean
    abstract fun toBitmapDescriptor(bitmap: Bitmap): BD
    abstract fun setMarkerIcon(markerOptions: O, bd: BD)
    abstract fun getMarkerPosition(marker: M): LatLng
    abstract fun setMarkerPosition(marker: M, position: LatLng)
    abstract fun createMarkerOptions(position: LatLng): O

    /** A cluster's marker: a round icon with the count. */
    open fun configureMarkerOptions(cluster: Cluster<T>, markerOptions: O) {
        // The icon is 40 dp square; the circle fills it and the text is 40% of its size.
        val size = context.dip(40)
        val icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x1A, 0x73, 0xE8) }
        Canvas(icon).apply {
            drawCircle(size / 2f, size / 2f, size / 2f, paint)
            paint.color = Color.WHITE
            paint.textSize = size / 2.5f
            paint.textAlign = Paint.Align.CENTER
            // ascent is negative, so this centres the text vertically: with ascent -20 and descent
            // 5, the baseline sits 7.5 px below the middle.
            drawText(cluster.count.toString(), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        }
        setMarkerIcon(markerOptions, toBitmapDescriptor(icon))
    }

    override fun render(clusters: Set<Cluster<T>>) {
        this.clusters = clusters
        draw(true)
    }

    override fun onCameraIdle() = draw(false)

    /** created: the clusters are new (their listener is told of them). */
    private fun draw(created: Boolean) {
        // Every drawing rebuilds all markers from scratch, so no marker outlives the region or the
        // clusters it was made for.
        removeMarkers()
        val bounds = getVisibleBounds(getProjection())
        // The index counts visible clusters of one item too; with visible [single, cluster of 3],
        // the cluster's index is 1.
        clusters.filter { isInBounds(bounds, it.position) }.forEachIndexed { index, cluster ->
            if (cluster.count == 1) {
                val item = cluster.items.first()
                // A single item gets its own marker with its model even when the manager is not
                // enabled.
                clusterManager.primaryCache.addMarker(createMarkerOptions(item.position), item.model)
                itemListener?.onItem(item)
                return@forEachIndexed
            }
            // Only a drawing after render reports indexes; a camera-idle drawing does not report
            // them again.
            if (created) clusterIndexListener?.onClusterIndex(index, cluster)
            // When not enabled, no count marker is made, but the index listener has still been
            // told of the cluster.
            if (clusterManager.isEnabled) {
                val options = createMarkerOptions(cluster.position)
                configureMarkerOptions(cluster, options)
                // Count markers carry no model; clicks find their cluster through clusterOfMarker
                // instead.
                val marker = clusterManager.secondaryCache.addMarker(options, null)
                clusterOfMarker[marker] = cluster
                clusterConsumer?.accept(marker, cluster)
            }
        }
    }

    override fun clear() {
        // Emptying clusters also keeps a later camera idle from drawing the old ones again.
        clusters = emptySet()
        removeMarkers()
    }

    private fun removeMarkers() {
        clusterManager.primaryCache.clear()
        clusterManager.secondaryCache.clear()
        clusterOfMarker.clear()
    }

    /**
     * Clicks on single-item markers go straight to the listener with the marker.
     */
    override fun setOnClusterItemClickListener(listener: ClusterManager.OnClusterItemClickListener<M>) =
        clusterManager.primaryCache.setOnMarkerClickListener { listener.onClusterItemClick(it) }

    override fun setItemListener(listener: ClusterManager.ItemListener<T>) {
        itemListener = listener
    }

    override fun setClusterIndexListener(listener: ClusterManager.ClusterIndexListener<T>) {
        clusterIndexListener = listener
    }

    /**
     * A click on a marker with no known cluster returns false to the marker cache.
     */
    override fun setOnClusterClickListener(listener: ClusterManager.OnClusterClickListener<M, T>) =
        clusterManager.secondaryCache.setOnMarkerClickListener { marker ->
            clusterOfMarker[marker]?.let { listener.onClusterClick(marker, it) } ?: false
        }

    override fun setClusterConsumer(consumer: ClusterManager.ClusterConsumer<M, T>) {
        clusterConsumer = consumer
    }
}
