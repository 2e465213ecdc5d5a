// Stand-in for the Baidu map SDK's initializer (com.baidu.mapapi), which cannot run here: members the
// plug-in calls, and the coordinate type it keeps. See the README's Stand-ins section.
package com.baidu.mapapi;

import android.content.Context;

/** The map SDK's set-up: it initialises only once the user agreed to the privacy policy. */
public class SDKInitializer {
    private static boolean agreePrivacy;
    private static boolean initialized;
    private static CoordType coordType = CoordType.BD09LL;

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    public static void initialize(Context context) {
        if (!agreePrivacy) throw new IllegalStateException("not agree privacy: call SDKInitializer.setAgreePrivacy first");
        initialized = true;
    }

    public static void setCoordType(CoordType type) {
        if (!initialized) throw new IllegalStateException("SDKInitializer.initialize has not been called");
        coordType = type;
    }

    public static CoordType getCoordType() {
        return coordType;
    }
}
