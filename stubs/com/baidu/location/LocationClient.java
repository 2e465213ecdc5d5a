// Stand-in for the Baidu location SDK: see BDLocation.java.
package com.baidu.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates with Android's LocationManager: GPS (if the option opens it, in high-accuracy mode) and network,
 * every scan span (at least 1 s). Without a location permission the listeners hear nothing.
 */
public final class LocationClient {
    private static boolean agreePrivacy;

    private final LocationManager manager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private final LocationListener fixes = fix -> {
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) listener.onReceiveLocation(new BDLocation(fix));
    };

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) throw new Exception("请先调用 LocationClient.setAgreePrivacy 同意隐私政策");
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        List<String> providers = new ArrayList<>();
        if (option.openGps && option.locationMode == LocationClientOption.LocationMode.Hight_Accuracy) providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        for (String provider : providers) {
            try {
                manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0f, fixes, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) listener.onLocDiagnosticMessage(62, 4, e.getMessage());
            }
        }
    }

    public void stop() {
        manager.removeUpdates(fixes);
    }
}
