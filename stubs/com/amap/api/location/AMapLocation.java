// Stand-in for the AMap location SDK (com.amap.api.location), which cannot run here: members the plug-in
// calls only. See the README's Stand-ins section.
package com.amap.api.location;

import android.location.Location;

/** A fix, or a failure (errorCode other than 0). The device's fixes are WGS-84, and say so. */
public class AMapLocation extends Location {
    public static final String COORD_TYPE_WGS84 = "WGS84";

    private int errorCode;
    private String errorInfo = "success";

    AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /**
     * A fixed value in this stub; the SDK reports each fix's own type.
     */
    public String getCoordType() {
        return COORD_TYPE_WGS84;
    }
}
