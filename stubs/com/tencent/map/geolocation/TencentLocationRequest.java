// Stand-in for the Tencent location SDK: see TencentLocation.java.
package com.tencent.map.geolocation;

/** What to locate: mode 10 (GPS and network) or 11 (network only), how often, GPS first or not. */
public class TencentLocationRequest {
    public static final int REQUEST_LEVEL_GEO = 0;

    int locMode = 10;
    long interval = 10000;
    boolean gpsFirst;
    long gpsFirstTimeOut;
    /**
     * Unlike the SDK, requestLevel, allowCache and allowDirection change nothing here.
     */
    int requestLevel = REQUEST_LEVEL_GEO;
    boolean allowCache = true;
    boolean allowDirection;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setLocMode(int locMode) { this.locMode = locMode; return this; }
    public TencentLocationRequest setInterval(long interval) { this.interval = interval; return this; }
    public TencentLocationRequest setGpsFirst(boolean gpsFirst) { this.gpsFirst = gpsFirst; return this; }
    public TencentLocationRequest setGpsFirstTimeOut(long timeOut) { this.gpsFirstTimeOut = timeOut; return this; }
    public TencentLocationRequest setRequestLevel(int requestLevel) { this.requestLevel = requestLevel; return this; }
    public TencentLocationRequest setAllowCache(boolean allowCache) { this.allowCache = allowCache; return this; }
    public TencentLocationRequest setAllowDirection(boolean allowDirection) { this.allowDirection = allowDirection; return this; }
}
