// Stand-in for the AMap 3D map SDK (com.amap.api.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.OverlayOwner;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import com.syvonix.stubs.map.WebMercator;

/**
 * A map: its camera (Web Mercator, 256 px world at zoom 0, turned by the bearing; the tilt is kept, not
 * drawn), the view's size, markers, overlays, settings and listeners. A tap on the view hits the info
 * window shown, then the markers (highest zIndex first), else the map; the user's location comes from
 * Android's LocationManager while the my-location layer is on.
 */
public final class AMap implements OverlayOwner {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NIGHT = 3;

    private final MapLayer view;
    private final UiSettings uiSettings;
    private CameraPosition camera;
    private float minZoom = 3;
    private float maxZoom = 20;
    private int[] pointToCenter;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean buildingsShown = true;
    private boolean mapTextShown = true;
    private long frames;
    private boolean loaded;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Object> overlays = new ArrayList<>();
    private Marker infoWindowMarker;
    private View infoWindow;
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;
    private Marker myLocationMarker;
    private Location myLocation;
    private final LocationListener locationListener = this::onLocation;

    private OnMapLoadedListener mapLoadedListener;
    private OnMapClickListener mapClickListener;
    private OnMapTouchListener mapTouchListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnPOIClickListener poiClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    AMap(MapLayer view, AMapOptions options) {
        this.view = view;
        view.map = this;
        BitmapDescriptorFactory.setContext(view.getContext().getApplicationContext());
        if (!MapsInitializer.isPrivacyComplete()) Log.w("AMap", "the map is made before the privacy consent was told");
        uiSettings = new UiSettings(options);
        camera = options.camera != null ? options.camera : new CameraPosition.Builder().build();
        camera = clamp(camera);
        // onMapLoaded is posted once, after the first layout that gives the view a size; the AMap
        // SDK calls it once the map has been drawn.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!loaded && width() > 0 && height() > 0) {
                loaded = true;
                view.post(() -> {
                    if (mapLoadedListener != null) mapLoadedListener.onMapLoaded();
                });
            }
        });
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnPOIClickListener {
        void onPOIClick(Poi poi);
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

    public void showBuildings(boolean shown) {
        buildingsShown = shown;
    }

    public void showMapText(boolean shown) {
        mapTextShown = shown;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** Asks for a frame; with no renderer, frames are only counted. */
    public void runOnDrawFrame() {
        frames++;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setMinZoomLevel(float zoom) {
        minZoom = Math.max(3, Math.min(zoom, maxZoom));
        camera = clamp(camera);
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMaxZoomLevel(float zoom) {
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
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        setCamera(update.apply(this, camera));
        if (callback != null) callback.onFinish();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 250, null);
    }

    /** The camera's target is shown at x, y (px) of the view instead of its centre. */
    public void setPointToCenter(int x, int y) {
        pointToCenter = new int[]{x, y};
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /**
     * Every camera change, moved or animated, calls onCameraChange once and then
     * onCameraChangeFinish at once with the same position. The AMap SDK calls onCameraChange
     * repeatedly while the camera moves and the finish only when it stops.
     */
    private void setCamera(CameraPosition position) {
        camera = clamp(position);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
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
        return pointToCenter != null ? new double[]{pointToCenter[0], pointToCenter[1]} : new double[]{width() / 2.0, height() / 2.0};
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
        // With no adapter, or with both of its methods giving null, no window is kept and a tap
        // goes on to the markers. The AMap SDK then shows its default window with the marker's
        // title and snippet.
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

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    void onTouch(MotionEvent event) {
        if (mapTouchListener != null) mapTouchListener.onTouch(event);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The map holds no place data, so no place is ever tapped. */
    public void setOnPOIClickListener(OnPOIClickListener listener) {
        poiClickListener = listener;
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
                if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(toLatLng(x, y));
    }

    private boolean hits(Marker marker, float x, float y) {
        MarkerOptions options = marker.getOptions();
        // A marker given no icon can never be hit here; the AMap SDK draws its default marker for
        // it, and that marker can be tapped.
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
        return new double[]{p[0] + options.getInfoWindowOffsetX(), p[1] - iconHeight + options.getInfoWindowOffsetY()};
    }

    // My location.

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        if (myLocationMarker != null && style != null) myLocationMarker.setIcon(style.getMyLocationIcon());
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled) {
            long interval = myLocationStyle != null ? myLocationStyle.getInterval() : 2000;
            try {
                // Only the GPS provider is asked, so a device that has only network fixes never
                // gets a location here; the AMap SDK's layer locates through AMap's own location
                // service.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w("AMap", "no location: " + e.getMessage());
            }
        } else if (!enabled && myLocationEnabled) {
            manager.removeUpdates(locationListener);
            if (myLocationMarker != null) myLocationMarker.remove();
            myLocationMarker = null;
        }
        myLocationEnabled = enabled;
    }

    /** The last fix of the my-location layer, or null before the first one or while the layer is off. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    private void onLocation(Location location) {
        myLocation = location;
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        if (myLocationMarker == null) {
            // With no style set the marker has no icon and so cannot be hit; the AMap SDK shows
            // its default location dot when no style is set.
            myLocationMarker = addMarker(new MarkerOptions().position(position).anchor(0.5f, 0.5f)
                    .icon(myLocationStyle != null ? myLocationStyle.getMyLocationIcon() : null));
        } else {
            myLocationMarker.setPosition(position);
        }
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
    }
}
