// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;

/** A change of the camera, worked out on the map it is given to. */
public final class CameraUpdate {
    interface Change {
        CameraPosition apply(TencentMap map, CameraPosition camera);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(TencentMap map, CameraPosition camera) {
        return change.apply(map, camera);
    }
}
