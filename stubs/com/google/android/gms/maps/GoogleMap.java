// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), without Play Services, which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.OverlayOwner;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import com.syvonix.stubs.map.WebMercator;

/**
 * A map: its camera (Web Mercator, 256 px world at zoom 0, turned by the bearing; the tilt is kept, not
 * drawn), the view's size, markers, overlays, settings and listeners. A tap on the view hits the info
 * window shown, then the markers (highest zIndex first), else the map; the user's location comes from
 * Android's LocationManager while the my-location layer is on.
 */
public final class GoogleMap implements OverlayOwner {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final MapLayer view;
    private final UiSettings uiSettings;
    private CameraPosition camera;
    private float minZoom = 3;
    private float maxZoom = 20;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean buildingsShown = true;
    private boolean loaded;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Object> overlays = new ArrayList<>();
    private Marker infoWindowMarker;
    private View infoWindow;
    private boolean myLocationEnabled;
    private Marker myLocationMarker;
    private final LocationListener locationListener = this::onLocation;

    private OnMapLoadedCallback mapLoadedListener;
    private OnMapClickListener mapClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapLayer view, GoogleMapOptions options) {
        this.view = view;
        view.map = this;
        BitmapDescriptorFactory.setContext(view.getContext().getApplicationContext());
        uiSettings = new UiSettings(options);
        camera = options.camera != null ? options.camera : new CameraPosition.Builder().build();
        camera = clamp(camera);
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!loaded && width() > 0 && height() > 0) {
                loaded = true;
                view.post(() -> {
                    if (mapLoadedListener != null) mapLoadedListener.onMapLoaded();
                });
            }
        });
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    // Settings.

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean shown) {
        buildingsShown = shown;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = Math.max(3, Math.min(zoom, maxZoom));
        camera = clamp(camera);
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = Math.min(20, Math.max(zoom, minZoom));
        camera = clamp(camera);
    }

    // Camera.

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this, camera));
    }

    /** With no frames to draw, the camera takes its end at once; the callback is told it finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        setCamera(update.apply(this, camera));
        if (callback != null) callback.onFinish();
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    private void setCamera(CameraPosition position) {
        camera = clamp(position);
        // Both listeners fire synchronously inside moveCamera and animateCamera in this stub,
        // whereas the Maps SDK reports the camera idle only after the move has ended on screen.
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        // Tilt is held to a fixed 0 to 60 degree range here, whereas the Maps SDK's tilt limit
        // depends on the zoom level.
        float tilt = Math.max(0, Math.min(60, position.tilt));
        float bearing = ((position.bearing % 360) + 360) % 360;
        return new CameraPosition(position.target, zoom, tilt, bearing);
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    private double[] center() {
        return new double[]{width() / 2.0, height() / 2.0};
    }

    private static final WebMercator MERCATOR = new WebMercator(0);

    LatLng toLatLng(double x, double y) {
        double[] c = center();
        double[] p = MERCATOR.toLatLng(x, y, camera.target.latitude, camera.target.longitude, camera.zoom, Math.toRadians(camera.bearing), c[0], c[1]);
        return new LatLng(p[0], p[1]);
    }

    double[] toScreen(LatLng latLng) {
        double[] c = center();
        return MERCATOR.toScreen(latLng.latitude, latLng.longitude, camera.target.latitude, camera.target.longitude, camera.zoom,
                Math.toRadians(camera.bearing), c[0], c[1]);
    }

    /** The camera (north up, not tilted) that shows bounds whole inside the view less the padding. */
    CameraPosition fit(LatLngBounds bounds, int left, int right, int top, int bottom) {
        double[] c = center();
        double[] f = MERCATOR.fit(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude,
                left, right, top, bottom, width(), height(), c[0], c[1], minZoom, maxZoom);
        return new CameraPosition(new LatLng(f[1], f[2]), (float) f[0], 0, 0);
    }

    // Markers and overlays.

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        overlays.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        overlays.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        overlays.add(circle);
        return circle;
    }

    @Override
    public void removeOverlay(Object overlay) {
        markers.remove(overlay);
        overlays.remove(overlay);
    }

    @Override
    public void setInfoWindowMarker(Marker marker) {
        infoWindowMarker = marker;
        infoWindow = null;
        // Without an adapter, no info window view is made in this stub, so taps never reach the
        // info-window click listener; the Maps SDK instead shows a default window built from the
        // marker's title and snippet.
        if (marker != null && infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null) infoWindow = infoWindowAdapter.getInfoContents(marker);
        }
    }

    @Override
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    // Listeners.

    public void setOnMapLoadedCallback(OnMapLoadedCallback listener) {
        mapLoadedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    void onTap(float x, float y) {
        if (infoWindow != null) {
            infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            double[] bottom = infoWindowBottom(infoWindowMarker);
            double w = infoWindow.getMeasuredWidth();
            if (Math.abs(x - bottom[0]) <= w / 2 && y <= bottom[1] && y >= bottom[1] - infoWindow.getMeasuredHeight()) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
                return;
            }
        }
        List<Marker> byZ = new ArrayList<>(markers);
        byZ.sort((a, b) -> Float.compare(b.getOptions().getZIndex(), a.getOptions().getZIndex()));
        for (Marker marker : byZ) {
            if (hits(marker, x, y)) {
                // The listener's return value is ignored and nothing else happens here; in the
                // Maps SDK, a false return or no listener also centres the camera on the marker
                // and opens its info window.
                if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(toLatLng(x, y));
    }

    private boolean hits(Marker marker, float x, float y) {
        MarkerOptions options = marker.getOptions();
        // A marker with no icon set cannot be tapped in this stub, whereas the Maps SDK draws and
        // hit-tests its default pin.
        if (options.getPosition() == null || options.getIcon() == null) return false;
        double[] p = toScreen(options.getPosition());
        double left = p[0] - options.getAnchorU() * options.getIcon().getWidth();
        double top = p[1] - options.getAnchorV() * options.getIcon().getHeight();
        return x >= left && x <= left + options.getIcon().getWidth() && y >= top && y <= top + options.getIcon().getHeight();
    }

    /** The bottom centre of marker's info window: one icon height above the anchor, moved by the offset. */
    private double[] infoWindowBottom(Marker marker) {
        MarkerOptions options = marker.getOptions();
        double[] p = toScreen(options.getPosition());
        int iconHeight = options.getIcon() == null ? 0 : options.getIcon().getHeight();
        return new double[]{p[0], p[1] - iconHeight};
    }

    // My location.

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled) {
            long interval = 2000;
            // Only the GPS provider is used, and a missing permission is logged and swallowed
            // while the layer still counts as enabled, whereas the Maps SDK's setMyLocationEnabled
            // throws SecurityException.
            try {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w("GoogleMap", "no location: " + e.getMessage());
            }
        } else if (!enabled && myLocationEnabled) {
            manager.removeUpdates(locationListener);
            if (myLocationMarker != null) myLocationMarker.remove();
            myLocationMarker = null;
        }
        myLocationEnabled = enabled;
    }

    private void onLocation(Location location) {
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        if (myLocationMarker == null) {
            // The location dot is an ordinary marker without an icon in this stub, kept in the
            // markers list, whereas the Maps SDK's my-location layer is not a Marker at all.
            myLocationMarker = addMarker(new MarkerOptions().position(position).anchor(0.5f, 0.5f));
        } else {
            myLocationMarker.setPosition(position);
        }
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
    }
}
