// Stand-in for the Baidu location SDK: see BDLocation.java.
package com.baidu.location;

/** How the client locates: the options it is given, with Baidu's defaults. */
public class LocationClientOption {
    public enum LocationMode {
        /** GPS and network. */
        Hight_Accuracy,
        /** Network only. */
        Battery_Saving
    }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    int scanSpan;
    boolean onceLocation;
    String coorType = "gcj02";
    boolean ignoreCacheException = true;
    boolean enableSimulateGps;
    boolean needAltitude;
    boolean needAddress;

    public void setLocationMode(LocationMode mode) { locationMode = mode; }
    /** Below 1000 ms: one location only. */
    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
    public boolean isOnceLocation() { return onceLocation || scanSpan < 1000; }
    public void setOnceLocation(boolean onceLocation) { this.onceLocation = onceLocation; }
    public void setCoorType(String coorType) { this.coorType = coorType; }
    public void SetIgnoreCacheException(boolean ignore) { ignoreCacheException = ignore; }
    public void setEnableSimulateGps(boolean enable) { enableSimulateGps = enable; }
    public void setIsNeedAltitude(boolean need) { needAltitude = need; }
    public void setIsNeedAddress(boolean need) { needAddress = need; }
    /** GPS off: network fixes only. */
    public void setOpenGps(boolean openGps) { if (!openGps) locationMode = LocationMode.Battery_Saving; }
    /**
     * Ignored in this stub; in Baidu's SDK it asks for the device's heading in the results.
     */
    public void setNeedDeviceDirect(boolean need) { }
}
