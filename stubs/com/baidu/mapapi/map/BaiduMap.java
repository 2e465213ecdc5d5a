// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import com.syvonix.stubs.map.WebMercator;

/**
 * A map: its camera (Web Mercator; level z shows the world 256 * 2^(z-1) px wide; turned by rotate,
 * anticlockwise; the overlook is kept, not drawn), the view's size, overlays, settings and listeners. A tap
 * on the view hits the info window shown, then the user's location, then the markers (highest zIndex
 * first), else the map. The user's location is what the app gives it (setMyLocationData).
 */
public final class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    /** Why the camera moves: a gesture, or the app. */
    public static final int REASON_GESTURE = 1;
    public static final int REASON_DEVELOPER_ANIMATION = 3;

    private final View view;
    private final UiSettings uiSettings;
    private MapStatus status;
    private float minZoom = 4;
    private float maxZoom = 21;
    private int mapType;
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean poiShown = true;
    private boolean loaded;
    private final List<Overlay> overlays = new ArrayList<>();
    private final List<InfoWindow> infoWindows = new ArrayList<>();
    private boolean myLocationEnabled;
    private MyLocationConfiguration locationConfiguration;
    private MyLocationData locationData;

    private OnMapLoadedCallback mapLoadedCallback;
    private OnMapClickListener mapClickListener;
    private OnMapTouchListener mapTouchListener;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMyLocationClickListener myLocationClickListener;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(View view, BaiduMapOptions options) {
        this.view = view;
        uiSettings = new UiSettings(options);
        mapType = options.mapType;
        status = new MapStatus(new LatLng(39.914935, 116.403119), 12, 0, 0, null, null);
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // The load callback fires once, on the first layout that gives the view a non-zero
            // size, because this stub loads no tiles; Baidu's map calls it once its map has
            // finished loading.
            if (!loaded && view.getWidth() > 0 && view.getHeight() > 0) {
                loaded = true;
                view.post(() -> {
                    if (mapLoadedCallback != null) mapLoadedCallback.onMapLoaded();
                });
            }
        });
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    // Settings.

    public UiSettings getUiSettings() { return uiSettings; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public boolean isBuildingsEnabled() { return buildingsEnabled; }
    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }
    public void showMapPoi(boolean shown) { poiShown = shown; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public float getMaxZoomLevel() { return maxZoom; }
    public float getMinZoomLevel() { return minZoom; }

    /** Levels out of 4..21 are brought into it; the camera is kept within the new range. */
    public void setMaxAndMinZoomLevel(float max, float min) {
        minZoom = Math.max(4, Math.min(21, min));
        maxZoom = Math.max(minZoom, Math.min(21, max));
        status = clamp(status);
    }

    // Camera.

    /** The camera, with the view's window and the region it shows. */
    public MapStatus getMapStatus() {
        MapStatus.WinRound window = new MapStatus.WinRound();
        window.right = view.getWidth();
        window.bottom = view.getHeight();
        LatLngBounds bound = new LatLngBounds.Builder().include(toLatLng(0, 0)).include(toLatLng(window.right, 0))
                .include(toLatLng(0, window.bottom)).include(toLatLng(window.right, window.bottom)).build();
        return new MapStatus(status.target, status.zoom, status.rotate, status.overlook, window, bound);
    }

    public void setMapStatus(MapStatusUpdate update) {
        moveTo(update, REASON_DEVELOPER_ANIMATION);
    }

    /** With no frames to draw, the camera takes its end at once. */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        moveTo(update, REASON_DEVELOPER_ANIMATION);
    }

    private void moveTo(MapStatusUpdate update, int reason) {
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(getMapStatus());
            statusChangeListener.onMapStatusChangeStart(getMapStatus(), reason);
        }
        status = clamp(update.apply(this, status));
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChange(getMapStatus());
            statusChangeListener.onMapStatusChangeFinish(getMapStatus());
        }
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    private MapStatus clamp(MapStatus s) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, s.zoom));
        float overlook = Math.max(-45, Math.min(0, s.overlook));
        float rotate = ((s.rotate % 360) + 360) % 360;
        return new MapStatus(s.target, zoom, rotate, overlook, null, null);
    }

    /** Baidu's levels are one above the others' (its world is 256 × 2^(zoom − 1) pixels wide). */
    private static final WebMercator MERCATOR = new WebMercator(-1);

    /** The clockwise turn of the screen from north, in radians. */
    private double bearing() {
        return Math.toRadians(-status.rotate);
    }

    LatLng toLatLng(double x, double y) {
        double[] p = MERCATOR.toLatLng(x, y, status.target.latitude, status.target.longitude, status.zoom, bearing(),
                view.getWidth() / 2.0, view.getHeight() / 2.0);
        return new LatLng(p[0], p[1]);
    }

    double[] toScreen(LatLng latLng) {
        return MERCATOR.toScreen(latLng.latitude, latLng.longitude, status.target.latitude, status.target.longitude, status.zoom, bearing(),
                view.getWidth() / 2.0, view.getHeight() / 2.0);
    }

    /** The camera (north up, not overlooked) that shows bounds whole inside the view less the padding. */
    MapStatus fit(LatLngBounds bounds, int left, int top, int right, int bottom) {
        double[] f = MERCATOR.fit(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude,
                left, right, top, bottom, view.getWidth(), view.getHeight(), view.getWidth() / 2.0, view.getHeight() / 2.0, minZoom, maxZoom);
        return new MapStatus(new LatLng(f[1], f[2]), (float) f[0], 0, 0, null, null);
    }

    // Overlays.

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay(this);
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    void showInfoWindow(Marker marker, InfoWindow window) {
        infoWindows.removeIf(it -> it != window && owner(it) == marker);
        if (!infoWindows.contains(window)) infoWindows.add(window);
    }

    void hideInfoWindow(InfoWindow window) {
        infoWindows.remove(window);
    }

    private Marker owner(InfoWindow window) {
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && ((Marker) overlay).getInfoWindow() == window) return (Marker) overlay;
        }
        return null;
    }

    // Listeners.

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) { mapLoadedCallback = callback; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) { statusChangeListener = listener; }
    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) { myLocationClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMapTouchListener(OnMapTouchListener listener) { mapTouchListener = listener; }

    void onTouch(MotionEvent event) {
        if (mapTouchListener != null) mapTouchListener.onTouch(event);
    }

    void onTap(float x, float y) {
        for (int i = infoWindows.size() - 1; i >= 0; i--) {
            InfoWindow window = infoWindows.get(i);
            if (window.bitmapDescriptor == null || window.bitmapDescriptor.getBitmap() == null) continue;
            double[] p = toScreen(window.position);
            double w = window.bitmapDescriptor.getBitmap().getWidth();
            double h = window.bitmapDescriptor.getBitmap().getHeight();
            double bottom = p[1] + window.yOffset;
            if (Math.abs(x - p[0]) <= w / 2 && y <= bottom && y >= bottom - h) {
                if (window.listener != null) window.listener.onInfoWindowClick();
                return;
            }
        }
        if (myLocationEnabled && locationData != null && myLocationClickListener != null) {
            double[] p = toScreen(new LatLng(locationData.latitude, locationData.longitude));
            if (Math.hypot(x - p[0], y - p[1]) <= 24 * view.getResources().getDisplayMetrics().density
                    && myLocationClickListener.onMyLocationClick()) return;
        }
        List<Marker> byZ = new ArrayList<>();
        for (Overlay overlay : overlays) if (overlay instanceof Marker) byZ.add((Marker) overlay);
        byZ.sort((a, b) -> Integer.compare(b.zIndex, a.zIndex));
        for (Marker marker : byZ) {
            if (hits(marker, x, y)) {
                if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        // In this stub a tap never reaches onMapPoiClick, as the map has no places of its own to
        // hit; Baidu's map calls it when one of its labelled places is tapped.
        if (mapClickListener != null) mapClickListener.onMapClick(toLatLng(x, y));
    }

    private boolean hits(Marker marker, float x, float y) {
        if (marker.getPosition() == null || marker.getIcon() == null || marker.getIcon().getBitmap() == null) return false;
        double[] p = toScreen(marker.getPosition());
        int w = marker.getIcon().getBitmap().getWidth();
        int h = marker.getIcon().getBitmap().getHeight();
        double left = p[0] - marker.getAnchorX() * w;
        double top = p[1] - marker.getAnchorY() * h;
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }

    // My location.

    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public MyLocationConfiguration getLocationConfiguration() { return locationConfiguration; }
    public void setMyLocationConfiguration(MyLocationConfiguration configuration) { locationConfiguration = configuration; }

    /** Shown while the my-location layer is on. */
    public void setMyLocationData(MyLocationData data) {
        // This stub only keeps the data, for the tap test in onTap, and draws nothing, whereas
        // Baidu's map draws the location layer from it.
        locationData = data;
    }
}
