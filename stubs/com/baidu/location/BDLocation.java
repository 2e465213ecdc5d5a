// Stand-in for the Baidu location SDK (com.baidu.location), which cannot run here: members the plug-in
// calls only. See the README's Stand-ins section.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

/**
 * A fix (61: GPS, 161: network) or a failure (62: no basis to locate on). The device's fixes are
 * WGS-84, and say so; the speed is in km/h, as Baidu gives it.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeOffLineLocation = 66;

    private final int locType;
    private final Location fix;
    private final boolean needAltitude;

    BDLocation(Location fix, boolean needAltitude) {
        this.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
        this.fix = fix;
        this.needAltitude = needAltitude;
    }

    BDLocation(int locType) {
        this.locType = locType;
        this.fix = new Location("");
        this.needAltitude = false;
    }

    public int getLocType() { return locType; }

    public String getLocTypeDescription() {
        switch (locType) {
            case TypeGpsLocation: return "GPS location successful!";
            case TypeNetWorkLocation: return "NetWork location successful!";
            default: return "Location failed: no location permission or no provider";
        }
    }

    /**
     * This stub always returns wgs84, whatever coorType was set, while Baidu's SDK gives fixes in
     * the coordinate type asked for.
     */
    public String getCoorType() { return "wgs84"; }
    public double getLatitude() { return fix.getLatitude(); }
    public double getLongitude() { return fix.getLongitude(); }
    public float getRadius() { return fix.getAccuracy(); }
    /** The heading of the fix, in degrees. */
    public float getDirection() { return fix.getBearing(); }
    public boolean hasRadius() { return fix.hasAccuracy(); }
    public double getAltitude() { return fix.getAltitude(); }
    public boolean hasAltitude() { return needAltitude && fix.hasAltitude(); }
    public float getSpeed() { return fix.getSpeed() * 3.6f; }
    public boolean hasSpeed() { return fix.hasSpeed(); }
}
