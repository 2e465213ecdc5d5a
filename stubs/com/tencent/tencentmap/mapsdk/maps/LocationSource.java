// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps;

import android.location.Location;

/** Where the my-location layer gets its fixes from, in place of the device's own. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
