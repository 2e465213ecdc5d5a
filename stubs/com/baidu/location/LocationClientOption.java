// Stand-in for the Baidu location SDK: see BDLocation.java.
package com.baidu.location;

/** How the client locates. */
public class LocationClientOption {
    public enum LocationMode {
        /** GPS and network. */
        Hight_Accuracy,
        /** Network only. */
        Battery_Saving
    }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    int scanSpan;
    boolean openGps;
    String coorType = "gcj02";
    boolean needDeviceDirect;

    public void setLocationMode(LocationMode mode) { locationMode = mode; }
    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
    public void setOpenGps(boolean openGps) { this.openGps = openGps; }
    public void setCoorType(String coorType) { this.coorType = coorType; }
    public void setNeedDeviceDirect(boolean need) { needDeviceDirect = need; }
}
