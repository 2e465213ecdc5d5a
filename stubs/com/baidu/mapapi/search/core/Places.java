// Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose POI search is a server that cannot be had
// here: it searches the places listed in the JSON file that the system property "baidu.search.places" names.
// See the README's Stand-ins section.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The places file: the places within radius metres of center whose name holds keyword, nearest first. */
public final class Places {
    private Places() {
    }

    public static List<PoiInfo> near(LatLng center, int radius, String keyword) throws Exception {
        String path = System.getProperty("baidu.search.places");
        JSONArray places = new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        List<PoiInfo> found = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            PoiInfo info = new PoiInfo();
            info.name = p.getString("name");
            info.address = p.optString("address");
            info.province = p.optString("province");
            info.city = p.optString("city");
            info.area = p.optString("district");
            info.location = new LatLng(p.getDouble("latitude"), p.getDouble("longitude"));
            if (keyword != null && !info.name.contains(keyword)) continue;
            if (distance(center, info.location) > radius) continue;
            found.add(info);
        }
        found.sort(Comparator.comparingDouble(info -> distance(center, info.location)));
        return found;
    }

    /** The page (pageNum from 0) of pageSize places. */
    public static List<PoiInfo> page(List<PoiInfo> all, int pageNum, int pageSize) {
        int start = Math.min(Math.max(0, pageNum) * pageSize, all.size());
        return new ArrayList<>(all.subList(start, Math.min(start + pageSize, all.size())));
    }

    /** Metres between two points on the sphere. */
    static double distance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
