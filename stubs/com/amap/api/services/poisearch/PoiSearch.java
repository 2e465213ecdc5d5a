// Stand-in for the AMap search SDK (com.amap.api.services), whose POI search is a server that cannot be had here:
// it searches the places listed in the JSON file that the system property "amap.search.places" names. See the
// README's Stand-ins section.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A POI search over the places file: within the bound's radius, nearest first, or by keyword in the name
 * (nearest to the query's location first); of the query's types ("|"-separated) when it names any; a page
 * (pageNum from 1) at a time. The answer comes on the main thread.
 */
public class PoiSearch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnPoiSearchListener listener;
    private Query query;
    private SearchBound bound;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public PoiSearch(Context context, Query query) throws AMapException {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void searchPOIAsyn() {
        Query q = query;
        SearchBound b = bound;
        PoiResult result = null;
        int code = AMapException.CODE_AMAP_SUCCESS;
        try {
            // The places file is read here, on the thread that calls searchPOIAsyn, and only the
            // answer is posted to the main thread; AMap's SDK runs the search off the calling
            // thread and only calls back on the main one.
            result = search(q, b);
        } catch (Exception e) {
            code = AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR;
        }
        PoiResult answer = result;
        int rCode = code;
        main.post(() -> {
            if (listener != null) listener.onPoiSearched(answer, rCode);
        });
    }

    private static PoiResult search(Query q, SearchBound b) throws Exception {
        String path = System.getProperty("amap.search.places");
        JSONArray places = new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        List<String> types = q.ctgr.isEmpty() ? null : Arrays.asList(q.ctgr.split("\\|"));
        LatLonPoint from = b != null ? b.center : q.location;
        List<PoiItem> found = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            PoiItem item = new PoiItem(p.getString("name"), p.optString("province"), p.optString("city"),
                    p.optString("district"), p.optString("address"), new LatLonPoint(p.getDouble("latitude"), p.getDouble("longitude")));
            if (types != null && !types.contains(p.optString("type"))) continue;
            if (!q.query.isEmpty() && !item.getTitle().contains(q.query)) continue;
            if (b != null && distance(b.center, item.getLatLonPoint()) > b.radius) continue;
            found.add(item);
        }
        if (from != null) found.sort(Comparator.comparingDouble(item -> distance(from, item.getLatLonPoint())));
        int start = Math.max(0, q.pageNum - 1) * q.pageSize;
        return new PoiResult(new ArrayList<>(found.subList(Math.min(start, found.size()), Math.min(start + q.pageSize, found.size()))));
    }

    /** Metres between two points on the sphere. */
    private static double distance(LatLonPoint a, LatLonPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    public static class Query {
        private final String query;
        private final String ctgr;
        private int pageSize = 20;
        private int pageNum = 1;
        private LatLonPoint location;

        /**
         * The city argument is dropped in this stub, so results come from the whole places file,
         * while AMap's search takes the city into account when choosing where to look.
         */
        public Query(String query, String ctgr, String city) {
            this.query = query == null ? "" : query;
            this.ctgr = ctgr == null ? "" : ctgr;
        }

        public Query(String query, String ctgr) {
            this(query, ctgr, "");
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setLocation(LatLonPoint location) {
            this.location = location;
        }

        public LatLonPoint getLocation() {
            return location;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }
}
