// Stand-in for Google Play services' fused location provider: see LocationResult.java.
package com.google.android.gms.location;

/** How to locate: at high accuracy (GPS and network) or balanced (network), how often. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000;
    private long fastestInterval = 600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public long getInterval() { return interval; }
    public void setInterval(long interval) { this.interval = interval; }
    public long getFastestInterval() { return fastestInterval; }
    public void setFastestInterval(long fastestInterval) { this.fastestInterval = fastestInterval; }
}
