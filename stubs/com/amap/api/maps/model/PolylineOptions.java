// Stand-in for the AMap 3D map SDK (com.amap.api.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** How a line is drawn: its points, colour (or a colour per segment), width (px), dots and arrow texture. */
public final class PolylineOptions {
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }

    public enum LineCapType { LineCapButt, LineCapSquare, LineCapArrow, LineCapRound }

    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private List<Integer> colorValues;
    private float width = 10;
    private boolean dottedLine;
    private float footPrintGap;
    private BitmapDescriptor footPrintTexture;
    private LineJoinType lineJoinType = LineJoinType.LineJoinBevel;
    private LineCapType lineCapType = LineCapType.LineCapButt;
    private float zIndex;

    public void setPoints(List<LatLng> points) {
        this.points.clear();
        this.points.addAll(points);
    }

    public PolylineOptions lineJoinType(LineJoinType type) {
        lineJoinType = type;
        return this;
    }

    public PolylineOptions lineCapType(LineCapType type) {
        lineCapType = type;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    public PolylineOptions colorValues(List<Integer> colors) {
        colorValues = colors;
        return this;
    }

    public List<Integer> getColorValues() {
        return colorValues;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions setDottedLine(boolean dotted) {
        dottedLine = dotted;
        return this;
    }

    public PolylineOptions setFootPrintGap(float gap) {
        footPrintGap = gap;
        return this;
    }

    public PolylineOptions setFootPrintTexture(BitmapDescriptor texture) {
        footPrintTexture = texture;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
