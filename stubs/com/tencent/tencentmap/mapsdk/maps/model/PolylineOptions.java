// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

/** How a line is drawn: its points, colour (or colours from indexes of points on), width (px), type, arrow texture and layer. */
public final class PolylineOptions {
    public static final class LineType {
        public static final int LINE_TYPE_MULTICOLORLINE = 0;
        public static final int LINE_TYPE_DOTTEDLINE = 2;
    }

    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private int[] colors;
    private int[] colorIndexes;
    private float width = 10;
    private int lineType;
    private boolean arrow;
    private BitmapDescriptor arrowTexture;
    private int level;
    private int zIndex;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    /** colors[i] from point indexes[i] on. */
    public PolylineOptions colors(int[] colors, int[] indexes) {
        this.colors = colors;
        colorIndexes = indexes;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions lineType(int type) {
        lineType = type;
        return this;
    }

    public PolylineOptions arrow(boolean arrow) {
        this.arrow = arrow;
        return this;
    }

    public PolylineOptions arrowTexture(BitmapDescriptor texture) {
        arrowTexture = texture;
        return this;
    }

    public BitmapDescriptor getArrowTexture() {
        return arrowTexture;
    }

    public PolylineOptions level(int level) {
        this.level = level;
        return this;
    }

    public int getLevel() {
        return level;
    }

    public PolylineOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
