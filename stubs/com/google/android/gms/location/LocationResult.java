// Stand-in for Google Play services' fused location provider (com.google.android.gms.location), which
// needs the Play services app: members the plug-in calls only. See the README's Stand-ins section.
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/** The fixes of one update. */
public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(Collections.unmodifiableList(locations));
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
