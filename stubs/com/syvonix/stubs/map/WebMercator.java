// Part of the map SDK stand-ins (AMap, Baidu, Tencent, Google; see the README's Stand-ins section): the Web
// Mercator projection of a camera onto a view, which each stand-in works out its projection and fitted camera with.
package com.syvonix.stubs.map;

/**
 * The world at a zoom is 256 × 2^(zoom + zoomOffset) pixels wide (a vendor's levels may be shifted: Baidu's by
 * −1). Points are {latitude, longitude}; a camera looks at its target from the view's point (cx, cy), turned
 * clockwise from north by bearing (radians).
 */
public final class WebMercator {
    private final double zoomOffset;

    public WebMercator(double zoomOffset) {
        this.zoomOffset = zoomOffset;
    }

    private double worldSize(double zoom) {
        return 256 * Math.pow(2, zoom + zoomOffset);
    }

    private double worldX(double longitude, double zoom) {
        return (longitude + 180) / 360 * worldSize(zoom);
    }

    private double worldY(double latitude, double zoom) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    private double[] fromWorld(double x, double y, double zoom) {
        double size = worldSize(zoom);
        return new double[]{Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180};
    }

    /** The point under the view's point (x, y). */
    public double[] toLatLng(double x, double y, double targetLat, double targetLng, double zoom, double bearing, double cx, double cy) {
        double dx = x - cx;
        double dy = y - cy;
        double wx = dx * Math.cos(bearing) - dy * Math.sin(bearing);
        double wy = dx * Math.sin(bearing) + dy * Math.cos(bearing);
        return fromWorld(worldX(targetLng, zoom) + wx, worldY(targetLat, zoom) + wy, zoom);
    }

    /** The view's point {x, y} of (lat, lng). */
    public double[] toScreen(double lat, double lng, double targetLat, double targetLng, double zoom, double bearing, double cx, double cy) {
        double wx = worldX(lng, zoom) - worldX(targetLng, zoom);
        double wy = worldY(lat, zoom) - worldY(targetLat, zoom);
        return new double[]{cx + wx * Math.cos(bearing) + wy * Math.sin(bearing), cy - wx * Math.sin(bearing) + wy * Math.cos(bearing)};
    }

    /**
     * The camera (north up, not tilted) that shows the bounds whole inside a width × height view less the padding:
     * {zoom (within minZoom..maxZoom), latitude, longitude}.
     */
    public double[] fit(double swLat, double swLng, double neLat, double neLng, int left, int right, int top, int bottom,
                        double viewWidth, double viewHeight, double cx, double cy, float minZoom, float maxZoom) {
        double spanX = worldX(neLng, -zoomOffset) - worldX(swLng, -zoomOffset);
        double spanY = worldY(swLat, -zoomOffset) - worldY(neLat, -zoomOffset);
        double width = Math.max(1, viewWidth - left - right);
        double height = Math.max(1, viewHeight - top - bottom);
        double scale = Math.min(spanX > 0 ? width / spanX : Double.MAX_VALUE, spanY > 0 ? height / spanY : Double.MAX_VALUE);
        float zoom = Math.max(minZoom, Math.min(maxZoom, (float) (-zoomOffset + Math.log(scale) / Math.log(2))));
        double x = (worldX(swLng, zoom) + worldX(neLng, zoom)) / 2;
        double y = (worldY(swLat, zoom) + worldY(neLat, zoom)) / 2;
        double[] target = fromWorld(x - (left + width / 2 - cx), y - (top + height / 2 - cy), zoom);
        return new double[]{zoom, target[0], target[1]};
    }
}
