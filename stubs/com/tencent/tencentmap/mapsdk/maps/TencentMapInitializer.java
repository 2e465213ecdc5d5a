// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps;

/** The privacy consent that the app has told the SDK of. */
public final class TencentMapInitializer {
    static boolean agreePrivacy;

    private TencentMapInitializer() {
    }

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }
}
