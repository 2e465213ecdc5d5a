// Stand-in for the AMap search SDK (com.amap.api.services), whose POI search is a server that cannot be had here:
// it searches the places listed in the JSON file that the system property "amap.search.places" names. See the
// README's Stand-ins section.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

/** One page of places. */
public class PoiResult {
    private final ArrayList<PoiItem> pois;

    PoiResult(ArrayList<PoiItem> pois) {
        this.pois = pois;
    }

    public ArrayList<PoiItem> getPois() {
        return pois;
    }
}
