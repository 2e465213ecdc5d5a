// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** A line on the map. */
public final class Polyline extends Overlay {
    private List<LatLng> points;
    private List<BitmapDescriptor> textures;
    private int[] indexs;

    Polyline(BaiduMap map, PolylineOptions options) {
        super(map);
        points = options.points;
        textures = options.textures;
        if (options.textureIndex != null) indexs = options.textureIndex.stream().mapToInt(Integer::intValue).toArray();
    }

    public List<LatLng> getPoints() { return points; }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    /** The textures, each drawn from the point at the same place of the indexes. */
    public List<BitmapDescriptor> getTextureList() { return textures; }
    public void setTextureList(List<BitmapDescriptor> textures) { this.textures = new ArrayList<>(textures); }
    public void setIndexs(int[] indexs) { this.indexs = indexs.clone(); }
}
