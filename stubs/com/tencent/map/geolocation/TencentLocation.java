// Stand-in for the Tencent location SDK (com.tencent.map.geolocation), which cannot run here: members the
// plug-in calls only. See the README's Stand-ins section.
package com.tencent.map.geolocation;

/** A fix. The device's fixes are WGS-84 (coordinate type 0), and say so. */
public interface TencentLocation {
    int ERROR_OK = 0;

    String getProvider();
    double getLatitude();
    double getLongitude();
    float getAccuracy();
    double getAltitude();
    float getSpeed();
    int getCoordinateType();
    /** The heading in degrees, NaN when the fix has none. */
    double getDirection();
}
