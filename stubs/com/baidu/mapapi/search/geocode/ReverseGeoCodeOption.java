// Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose POI search is a server that cannot be had
// here: it searches the places listed in the JSON file that the system property "baidu.search.places" names.
// See the README's Stand-ins section.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    int pageSize = 10;
    int pageNum;
    LatLng location;
    int radius = 1000;

    public ReverseGeoCodeOption pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public ReverseGeoCodeOption pageNum(int pageNum) {
        this.pageNum = pageNum;
        return this;
    }

    public ReverseGeoCodeOption location(LatLng location) {
        this.location = location;
        return this;
    }

    public ReverseGeoCodeOption radius(int radius) {
        this.radius = radius;
        return this;
    }

    /** Roads are not among the places file's entries, so this changes nothing. */
    public ReverseGeoCodeOption extensionsRoad(boolean extensionsRoad) {
        return this;
    }

    public ReverseGeoCodeOption newVersion(int newVersion) {
        return this;
    }
}
