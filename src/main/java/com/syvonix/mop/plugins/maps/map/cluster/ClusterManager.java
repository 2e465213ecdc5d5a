/*
 * An abstract base that groups items into clusters through a strategy and hands each resulting set
 * to a renderer. All item access goes through the strategy inside begin/end brackets.
 * scheduleCluster cancels the previous AsyncTask and starts a new one with the zoom derived from
 * the current signature; the task computes clusters on a pool thread and renders them on the main
 * thread. Subclasses supply currentSignature and getSignatureZoom and assign renderer, which this
 * class never sets. onCameraChanged decides whether a camera move needs a new clustering pass.
 */
package com.syvonix.mop.plugins.maps.map.cluster;

import android.os.AsyncTask;

import com.syvonix.mop.plugins.maps.map.clustering.cluster.algorithm.BaseClusterStrategy;
import com.syvonix.mop.plugins.maps.map.clustering.cluster.algorithm.ClusterCache;
import com.syvonix.mop.plugins.maps.map.clustering.cluster.algorithm.ClusterCacheWrapper;
import com.syvonix.mop.plugins.maps.map.clustering.cluster.algorithm.ClusterItems;
import com.syvonix.mop.plugins.maps.map.clustering.cluster.algorithm.ClusterStrategy;
import com.syvonix.mop.plugins.maps.map.cluster.tencent.ClusterRenderer;
import com.syvonix.mop.plugins.maps.map.marker.MarkerCollection;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ClusterManager<T extends ClusterItem, M, O> {

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private boolean enabled = true;
    protected MarkerCollection<M, O> dataSource;
    /**
     * Both caches are created from the same data source at construction; this class only exposes
     * them.
     */
    private final MarkerCollection<M, O>.Cache primaryCache;
    private final MarkerCollection<M, O>.Cache secondaryCache;
    protected ClusterRenderer<T, M> renderer;
    private ClusterStrategy<T> strategy;
    private ClusterTask task;
    private Object signature;

    public ClusterManager(MarkerCollection<M, O> dataSource) {
        this.dataSource = dataSource;
        primaryCache = dataSource.createCache();
        secondaryCache = dataSource.createCache();
        // Layers a cache wrapper over a cache over the base algorithm; the field is never
        // reassigned in this class.
        strategy = new ClusterCacheWrapper<>(new ClusterCache<>(new BaseClusterStrategy<T>()));
        // This task is created but never executed, so the first scheduleCluster call still has a
        // non-null task to cancel.
        task = new ClusterTask();
    }

    public void recluster() {
        // Runs doCluster synchronously on the caller's thread. end sits in finally, so every begin
        // is paired with an end even when doCluster throws.
        ClusterItems<T> strategy = getStrategy();
        strategy.begin();
        try {
            strategy.doCluster();
        } finally {
            strategy.end();
        }
    }

    public void scheduleCluster() {
            // The write lock makes cancel-and-replace atomic across callers. Cancelling the old
            // AsyncTask stops its onPostExecute from running, so an outdated cluster set is not
            // rendered after a newer pass is requested.
            lock.writeLock().lock();
        try {
            task.cancel(true);
            task = new ClusterTask();
            // The zoom given here arrives as params[0] in doInBackground.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getSignatureZoom(currentSignature()));
        } finally {
            lock.writeLock().unlock();
        }
    }

    public MarkerCollection<M, O> getDataSource() {
        return dataSource;
    }

    public MarkerCollection<M, O>.Cache getPrimaryCache() {
        return primaryCache;
    }

    public MarkerCollection<M, O>.Cache getSecondaryCache() {
        return secondaryCache;
    }

    abstract float getSignatureZoom(Object signature);

    abstract Object currentSignature();

    /**
     * Reschedules clustering when the camera changes.
     */
    public void onCameraChanged() {
        if (renderer instanceof CameraIdleListener) {
            ((CameraIdleListener) renderer).onCameraIdle();
        }
        // A fixed-signature strategy reclusters on every camera change. Otherwise only a zoom
        // change counts: panning at zoom 12 does nothing, while moving from 12 to 13 records the
        // new signature and reschedules. The first call always schedules because signature starts
        // out null.
        strategy.setSignature(currentSignature());
        if (strategy.isFixedSignature()) {
            scheduleCluster();
        } else {
            if (signature == null || getSignatureZoom(signature) != getSignatureZoom(currentSignature())) {
                signature = currentSignature();
                scheduleCluster();
            }
        }
    }

    public void clear() {
        renderer.clear();
        // Removes the rendered markers, then runs doCluster synchronously.
        recluster();
    }

    /**
     * Drops every item. Call scheduleCluster to update the display.
     */
    public void clearItems() {
        strategy.begin();
        try {
            strategy.clearItems();
        } finally {
            strategy.end();
        }
    }

    /**
     * Stops the clustering in progress and takes the drawn markers off the map.
     */
    public void destroy() {
        // Items held by the strategy are kept; only the pending task and the rendered output are
        // dropped.
        task.cancel(true);
        renderer.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public interface CameraIdleListener {

        void onCameraIdle();
    }

    public ClusterItems<T> getStrategy() {
        return strategy;
    }

    /**
     * Adds collection of ClusterItems for clustering.
     *
     * @param items items to add to clustering.
     */
    public boolean addItems(Collection<T> items) {
        ClusterItems<T> clusterItems = getStrategy();
        clusterItems.begin();
        try {
            // Returns the strategy's add result. This method does not call scheduleCluster, so the
            // display changes only once that runs.
            return clusterItems.add(items);
        } finally {
            clusterItems.end();
        }
    }

    public interface OnClusterItemClickListener<M> {

        boolean onClusterItemClick(M item);
    }

    public void setOnMarkerClickListener(OnClusterMarkerClickListener<M> listener){
        dataSource.setOnMarkerClickListener(listener);
    }

    public interface OnClusterMarkerClickListener<T> {
        boolean onClusterMarkerClick(T t);
    }

    public interface ModelConsumer<T> {
        void accept(T m);
    }

    public interface ClusterConsumer<M,T extends ClusterItem> {
        void accept(M m, Cluster<T> cluster);
    }

    public interface ClusterIndexListener<T extends ClusterItem> {

        void onClusterIndex(int clusterIndex, Cluster<T> cluster);
    }

    public interface ItemListener<T extends ClusterItem> {
        void onItem(T t);
    }

  public interface OnClusterClickListener<M,T extends ClusterItem> {

        boolean onClusterClick(M m, Cluster<T> cluster);
    }

    public void setOnInfoWindowClickListener(ModelConsumer<M> listener) {
        dataSource.setOnInfoWindowClickListener(listener);
    }

    /**
     * renderer starts out null in this class; this setter and the ones below, clear, destroy and
     * onPostExecute all need a subclass to have assigned it.
     */
    public void setOnClusterItemClickListener(OnClusterItemClickListener<M> onClusterItemClickListener) {
        renderer.setOnClusterItemClickListener(onClusterItemClickListener);
    }

    public void setItemListener(ItemListener<T> itemListener) {
        renderer.setItemListener(itemListener);
    }

    public void setClusterIndexListener(ClusterIndexListener<T> clusterIndexListener) {
        renderer.setClusterIndexListener(clusterIndexListener);
    }

    public void setOnClusterClickListener(OnClusterClickListener<M, T> listener) {
        renderer.setOnClusterClickListener(listener);
    }

    public void setClusterConsumer(ClusterConsumer<M, T> clusterConsumer) {
        renderer.setClusterConsumer(clusterConsumer);
    }

    private class ClusterTask extends AsyncTask<Float, Void, Set<? extends Cluster<T>>> {

        @Override
        protected Set<? extends Cluster<T>> doInBackground(Float... params) {
            ClusterItems<T> strategy = getStrategy();
            strategy.begin();
            try {
                return strategy.getClusters(params[0]);
            } finally {
                strategy.end();
            }
        }

        @Override
        protected void onPostExecute(Set<? extends Cluster<T>> clusters) {
            renderer.render(clusters);
        }
    }
}
