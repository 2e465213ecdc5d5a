// Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose POI search is a server that cannot be had
// here: it searches the places listed in the JSON file that the system property "baidu.search.places" names.
// See the README's Stand-ins section.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/** Reverse geocoding: the places within the radius of the point, nearest first; answers on the main thread. */
public class GeoCoder {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        ReverseGeoCodeResult result;
        try {
            List<PoiInfo> all = Places.near(option.location, option.radius, null);
            result = new ReverseGeoCodeResult(Places.page(all, option.pageNum, option.pageSize), all.isEmpty() ? null : all.get(0).city);
            if (all.isEmpty()) result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } catch (Exception e) {
            result = null;
        }
        ReverseGeoCodeResult answer = result;
        main.post(() -> {
            if (listener != null) listener.onGetReverseGeoCodeResult(answer);
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
