// Stand-in for Google Play services' fused location provider: see LocationResult.java.
package com.google.android.gms.location;

public class LocationCallback {
    /**
     * Play services' class also has onLocationAvailability; this stub does not.
     */
    public void onLocationResult(LocationResult result) {
    }
}
