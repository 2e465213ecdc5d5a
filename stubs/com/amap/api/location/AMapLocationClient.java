// Stand-in for the AMap location SDK: see AMapLocation.java.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.stubs.location.DeviceLocation;

/**
 * Locates with the device's fixes (Android's LocationManager): GPS and network in high-accuracy mode,
 * network only otherwise; GPS first holds network fixes back for the GPS-first timeout. A single
 * location that gets no fix within the timeouts fails (12: no permission, 13: no fix).
 */
public class AMapLocationClient {
    private static boolean privacyContains;
    private static boolean privacyShow;
    private static boolean privacyAgree;

    private final DeviceLocation device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private Location heldNetworkFix;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShow = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgree = isAgree;
    }

    public AMapLocationClient(Context context) throws Exception {
        if (!(privacyContains && privacyShow && privacyAgree)) {
            throw new Exception("隐私合规校验失败：请先调用 updatePrivacyShow 与 updatePrivacyAgree");
        }
        device = new DeviceLocation(context);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        if (!device.permitted()) {
            deliver(new AMapLocation(12, "缺少定位权限"));
            return;
        }
        // Only the mode, GPS-first and its timeout, interval, once-location, mock and HTTP timeout
        // options are read. Setting needAddress, the cache or the sensor changes nothing here,
        // while the AMap SDK adds an address to its results when needAddress is on.
        boolean gps = option.getLocationMode() == AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
        boolean gpsFirst = gps && option.isGpsFirst();
        long started = System.currentTimeMillis();
        device.start(gps, true, option.getInterval(), option.isMockEnable(), fix -> {
            boolean fromGps = LocationManager.GPS_PROVIDER.equals(fix.getProvider());
            if (gpsFirst && !fromGps && System.currentTimeMillis() - started < option.getGpsFirstTimeout()) {
                heldNetworkFix = fix;
            } else {
                deliver(new AMapLocation(fix));
            }
        });
        if (gpsFirst) {
            handler.postDelayed(() -> {
                if (heldNetworkFix != null) deliver(new AMapLocation(heldNetworkFix));
            }, option.getGpsFirstTimeout());
        }
        if (option.isOnceLocation()) {
            long timeout = option.getHttpTimeOut() + (gpsFirst ? option.getGpsFirstTimeout() : 0);
            handler.postDelayed(() -> deliver(new AMapLocation(13, "定位失败，未获得有效的定位结果")), timeout);
        }
    }

    private void deliver(AMapLocation location) {
        heldNetworkFix = null;
        if (option.isOnceLocation()) stopLocation();
        if (listener != null) listener.onLocationChanged(location);
    }

    public void stopLocation() {
        device.stop();
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
