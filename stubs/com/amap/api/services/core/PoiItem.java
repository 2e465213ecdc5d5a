// Stand-in for the AMap search SDK (com.amap.api.services), whose POI search is a server that cannot be had here:
// it searches the places listed in the JSON file that the system property "amap.search.places" names. See the
// README's Stand-ins section.
package com.amap.api.services.core;

/** A place: its name (title), province, city, district (ad), street address (snippet) and position. */
public class PoiItem {
    private final String title;
    private final String provinceName;
    private final String cityName;
    private final String adName;
    private final String snippet;
    private final LatLonPoint latLonPoint;

    public PoiItem(String title, String provinceName, String cityName, String adName, String snippet, LatLonPoint latLonPoint) {
        this.title = title;
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.adName = adName;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAdName() {
        return adName;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
