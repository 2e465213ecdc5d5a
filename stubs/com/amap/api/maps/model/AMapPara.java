// Stand-in for the AMap 3D map SDK (com.amap.api.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.amap.api.maps.model;

public final class AMapPara {
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }

    private AMapPara() {
    }
}
