// Part of the location SDK stand-ins (AMap, Baidu, Tencent, Google; see the README's Stand-ins section):
// the device's own fixes, from Android's LocationManager, which each stand-in hands out as its vendor would.
package com.syvonix.stubs.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Listens to the GPS and/or network providers of Android's LocationManager, on the main thread. */
public final class DeviceLocation {
    public interface Listener {
        void onFix(Location fix);
    }

    private final Context context;
    private final LocationManager manager;
    private final List<LocationListener> listening = new ArrayList<>();

    public DeviceLocation(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether the app holds a location permission. */
    public boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static List<String> providers(boolean gps, boolean network) {
        List<String> providers = new ArrayList<>();
        if (gps) providers.add(LocationManager.GPS_PROVIDER);
        if (network) providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    /** Each fix of the providers, at most one per intervalMs; mock fixes only when allowMock. */
    @SuppressLint("MissingPermission")
    public void start(boolean gps, boolean network, long intervalMs, boolean allowMock, Listener listener) {
        stop();
        for (String provider : providers(gps, network)) {
            LocationListener each = fix -> {
                if (allowMock || !fix.isFromMockProvider()) listener.onFix(fix);
            };
            manager.requestLocationUpdates(provider, intervalMs, 0f, each, Looper.getMainLooper());
            listening.add(each);
        }
    }

    public void stop() {
        for (LocationListener each : listening) manager.removeUpdates(each);
        listening.clear();
    }

    /** The newest fix the providers last had; null for none. */
    @SuppressLint("MissingPermission")
    public Location lastKnown(boolean gps, boolean network) {
        Location newest = null;
        for (String provider : providers(gps, network)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
        }
        return newest;
    }
}
