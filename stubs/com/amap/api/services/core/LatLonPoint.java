// Stand-in for the AMap search SDK (com.amap.api.services), whose POI search is a server that cannot be had here:
// it searches the places listed in the JSON file that the system property "amap.search.places" names. See the
// README's Stand-ins section.
package com.amap.api.services.core;

/** A point in degrees. */
public class LatLonPoint {
    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
