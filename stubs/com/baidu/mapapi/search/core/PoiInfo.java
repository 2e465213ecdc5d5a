// Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose POI search is a server that cannot be had
// here: it searches the places listed in the JSON file that the system property "baidu.search.places" names.
// See the README's Stand-ins section.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/** A place. */
public class PoiInfo {
    public String name;
    public String address;
    public String province;
    public String city;
    public String area;
    public LatLng location;
}
