// Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose POI search is a server that cannot be had
// here: it searches the places listed in the JSON file that the system property "baidu.search.places" names.
// See the README's Stand-ins section.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/** Nearby search: the places within the radius whose name holds the keyword, nearest first; answers on the main thread. */
public class PoiSearch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        PoiResult result;
        try {
            List<PoiInfo> all = Places.near(option.location, option.radius, option.keyword);
            result = new PoiResult(Places.page(all, option.pageNum, option.pageCapacity));
            if (all.isEmpty()) result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } catch (Exception e) {
            result = null;
        }
        PoiResult answer = result;
        main.post(() -> {
            if (listener != null) listener.onGetPoiResult(answer);
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
