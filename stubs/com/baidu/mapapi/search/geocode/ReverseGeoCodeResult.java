// Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose POI search is a server that cannot be had
// here: it searches the places listed in the JSON file that the system property "baidu.search.places" names.
// See the README's Stand-ins section.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/** The places around a point, a page of them, and the city the point is in. */
public class ReverseGeoCodeResult extends SearchResult {
    private final List<PoiInfo> poiList;
    private final AddressComponent addressDetail = new AddressComponent();

    ReverseGeoCodeResult(List<PoiInfo> poiList, String city) {
        this.poiList = poiList;
        addressDetail.city = city;
    }

    public List<PoiInfo> getPoiList() {
        return poiList;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public static class AddressComponent {
        public String city;
    }
}
