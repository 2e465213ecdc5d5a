package com.syvonix.lib.applet.sdk.location;

import com.syvonix.lib.applet.sdk.location.model.Location;

/** What a location client reports: that it started, each fix, or why it failed. */
public interface LocationCallback {
    void onStartLocation();

    /**
     * Each fix, already converted to the client's coordType when one is set.
     */
    void onLocationResult(Location location);

    void onFailure(String msg);
}
