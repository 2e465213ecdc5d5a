// Stand-in for the Baidu location SDK: see BDLocation.java.
package com.baidu.location;

import android.content.Context;
import android.location.Location;

import com.syvonix.stubs.location.DeviceLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates with the device's fixes (Android's LocationManager): GPS and network in high-accuracy mode,
 * network only otherwise, every scan span, or once. Without a location permission it reports 62.
 */
public final class LocationClient {
    private static boolean agreePrivacy;

    private final DeviceLocation device;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) throw new Exception("请先调用 LocationClient.setAgreePrivacy 同意隐私政策");
        device = new DeviceLocation(context);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (!device.permitted()) {
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onLocDiagnosticMessage(BDLocation.TypeCriteriaException, 4, "定位权限被禁用，请授予应用定位权限");
                listener.onReceiveLocation(new BDLocation(BDLocation.TypeCriteriaException));
            }
            return;
        }
        boolean gps = option.locationMode == LocationClientOption.LocationMode.Hight_Accuracy;
        device.start(gps, true, Math.max(option.scanSpan, 1000), option.enableSimulateGps, fix -> {
            if (option.isOnceLocation()) stop();
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(new BDLocation(fix, option.needAltitude));
            }
        });
    }

    public void stop() {
        device.stop();
    }

    /** The newest fix the device has; null for none. */
    public BDLocation getLastKnownLocation() {
        Location fix = device.lastKnown(true, true);
        return fix == null ? null : new BDLocation(fix, option.needAltitude);
    }
}
