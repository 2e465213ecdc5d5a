// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    /** What status gives; the rest of the camera stays. */
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(BaiduMap map, MapStatus current) {
                return status.over(current);
            }
        };
    }

    public static MapStatusUpdate newLatLng(LatLng target) {
        return newMapStatus(new MapStatus.Builder().target(target).build());
    }

    /** The camera that shows bounds whole inside the view less the padding (px). */
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds, int left, int top, int right, int bottom) {
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(BaiduMap map, MapStatus current) {
                return map.fit(bounds, left, top, right, bottom);
            }
        };
    }
}
