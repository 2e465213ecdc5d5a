package com.syvonix.lib.applet.sdk.location

/** Coordinate systems: GPS's WGS-84, China's GCJ-02, and Baidu's BD-09 (degrees). */
enum class CoordType {
    /**
     * BD09LL is BD-09 given as latitude/longitude degrees; convertCoordinate handles all three
     * systems.
     */
    WGS84,
    GCJ02,
    BD09LL
}
