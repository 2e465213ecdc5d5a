// Stand-in for the AMap search SDK (com.amap.api.services), whose POI search is a server that cannot be had here:
// it searches the places listed in the JSON file that the system property "amap.search.places" names. See the
// README's Stand-ins section.
package com.amap.api.services.core;

/** The search's answer codes. */
public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
    /** The places file cannot be read. */
    public static final int CODE_AMAP_CLIENT_UNKNOWN_ERROR = 1900;

    public AMapException(String message) {
        super(message);
    }
}
