// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** A line to add: its points, colour (or a colour per point), width (px), dotting and textures (one per point). */
public final class PolylineOptions extends OverlayOptions {
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }

    public enum LineCapType { LineCapButt, LineCapRound }

    List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000, width = 5, zIndex;
    boolean dottedLine;
    LineJoinType joinType = LineJoinType.LineJoinBevel;
    LineCapType capType = LineCapType.LineCapButt;
    List<BitmapDescriptor> textures;
    List<Integer> textureIndex;
    List<Integer> colors;

    public PolylineOptions points(List<LatLng> points) { this.points = new ArrayList<>(points); return this; }
    public List<LatLng> getPoints() { return points; }
    public PolylineOptions lineJoinType(LineJoinType type) { joinType = type; return this; }
    public PolylineOptions lineCapType(LineCapType type) { capType = type; return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(int width) { this.width = width; return this; }
    public PolylineOptions dottedLine(boolean dotted) { dottedLine = dotted; return this; }
    public PolylineOptions zIndex(int zIndex) { this.zIndex = zIndex; return this; }
    public PolylineOptions customTextureList(List<BitmapDescriptor> textures) { this.textures = new ArrayList<>(textures); return this; }
    public PolylineOptions textureIndex(List<Integer> index) { textureIndex = new ArrayList<>(index); return this; }
    public PolylineOptions colorsValues(List<Integer> colors) { this.colors = new ArrayList<>(colors); return this; }

    @Override
    Overlay newOverlay(BaiduMap map) {
        return new Polyline(map, this);
    }
}
