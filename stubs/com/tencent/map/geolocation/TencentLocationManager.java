// Stand-in for the Tencent location SDK: see TencentLocation.java.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.syvonix.stubs.location.DeviceLocation;

/**
 * Locates with the device's fixes (Android's LocationManager). A request is refused with the SDK's codes:
 * 1 when the app holds no location permission, 4 when the user has not agreed to the privacy policy
 * (2, a wrong key, and 3, a native library that does not load, do not arise here).
 */
public class TencentLocationManager {
    public static final int COORDINATE_TYPE_WGS84 = 0;
    public static final int COORDINATE_TYPE_GCJ02 = 1;

    private static boolean userAgreePrivacy;

    private final DeviceLocation device;
    private int coordinateType = COORDINATE_TYPE_GCJ02;
    private boolean mockEnable;
    private boolean systemCacheEnable;

    public static void setUserAgreePrivacy(boolean agree) {
        userAgreePrivacy = agree;
    }

    public TencentLocationManager(Context context) {
        device = new DeviceLocation(context);
    }

    public void setCoordinateType(int coordinateType) { this.coordinateType = coordinateType; }
    public void setMockEnable(boolean mockEnable) { this.mockEnable = mockEnable; }
    public void setSystemCacheEnable(boolean enable) { systemCacheEnable = enable; }

    /** 0 when the updates start; else the reason code. */
    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        if (!userAgreePrivacy) return 4;
        if (!device.permitted()) return 1;
        boolean gps = request.locMode == 10;
        long started = System.currentTimeMillis();
        device.start(gps, true, request.interval, mockEnable, fix -> {
            boolean fromGps = LocationManager.GPS_PROVIDER.equals(fix.getProvider());
            if (request.gpsFirst && gps && !fromGps && System.currentTimeMillis() - started < request.gpsFirstTimeOut) return;
            listener.onLocationChanged(new Fix(fix), 0, "OK");
        });
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        device.stop();
    }

    private static final class Fix implements TencentLocation {
        private final Location fix;

        Fix(Location fix) {
            this.fix = fix;
        }

        public String getProvider() { return fix.getProvider(); }
        public double getLatitude() { return fix.getLatitude(); }
        public double getLongitude() { return fix.getLongitude(); }
        public float getAccuracy() { return fix.getAccuracy(); }
        public double getAltitude() { return fix.getAltitude(); }
        public float getSpeed() { return fix.getSpeed(); }
        /**
         * Always WGS-84 whatever setCoordinateType set, unlike the SDK, whose fixes default to
         * GCJ-02.
         */
        public int getCoordinateType() { return COORDINATE_TYPE_WGS84; }
        public double getDirection() { return fix.hasBearing() ? fix.getBearing() : Double.NaN; }
    }
}
