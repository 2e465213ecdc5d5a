// Stand-in for Google Play services' fused location provider: see LocationResult.java.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.syvonix.stubs.location.DeviceLocation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fuses the device's fixes (Android's LocationManager): GPS and network at high accuracy, network
 * otherwise. Without a location permission its tasks fail with a SecurityException.
 */
public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, DeviceLocation> updates = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private <T> Task<T> task(T result, boolean permitted) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        if (permitted) source.setResult(result); else source.setException(new SecurityException("no location permission"));
        return source.getTask();
    }

    /** The newest fix the device has, null for none. */
    public Task<Location> getLastLocation() {
        DeviceLocation device = new DeviceLocation(context);
        return task(device.permitted() ? device.lastKnown(true, true) : null, device.permitted());
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        DeviceLocation device = new DeviceLocation(context);
        if (!device.permitted()) return task(null, false);
        Handler handler = new Handler(looper);
        // Every priority but high accuracy is treated alike here, and the fastest interval is
        // never read, whereas Play services keeps updates from arriving faster than that interval.
        boolean gps = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        device.start(gps, true, request.getInterval(), true,
                fix -> handler.post(() -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)))));
        updates.put(callback, device);
        return task(null, true);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        DeviceLocation device = updates.remove(callback);
        if (device != null) device.stop();
        return task(null, true);
    }
}
