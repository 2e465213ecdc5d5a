// Stand-in for the Baidu location SDK (com.baidu.location), which cannot run here: members the map
// plug-in calls only, on Android's own location fixes. See the README's Stand-ins section.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

/** A fix: 61 from GPS, 161 from the network. */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private final Location fix;

    BDLocation(Location fix) {
        this.fix = fix;
    }

    public int getLocType() { return LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation; }
    public double getLatitude() { return fix.getLatitude(); }
    public double getLongitude() { return fix.getLongitude(); }
    public float getRadius() { return fix.getAccuracy(); }
    public float getDirection() { return fix.getBearing(); }
}
