// Stand-in for the AMap 3D map SDK (com.amap.api.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.amap.api.maps;

import android.content.Context;

/** The privacy consent that the app has told the SDK of. */
public final class MapsInitializer {
    private static boolean privacyContains;
    private static boolean privacyShow;
    private static boolean privacyAgree;

    private MapsInitializer() {
    }

    /** isContains: the app's policy names the SDK; isShow: it was shown to the user. */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShow = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgree = isAgree;
    }

    /** Whether the user agreed to a policy that names the SDK and was shown. */
    static boolean isPrivacyComplete() {
        return privacyContains && privacyShow && privacyAgree;
    }
}
