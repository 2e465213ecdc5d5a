/*
 * Picks and builds a device-location client according to the provider preference that
 * InitializerUtils returns for the Context, and reports which provider would be used.
 * createLocationClient goes through four private factories. Each factory returns null when
 * LocationSdkChecks says its SDK is missing, and createLocationClient uses those nulls to decide
 * whether to try the next provider. hasLocationClientCanUse gives the same answer without building
 * anything. The three name getters return "amap", "baidu", "tencent" or null, and each mixes the
 * location-SDK checks with the map-SDK checks from MarkerUtils in its own way. No state is kept,
 * and every method reads the preference again on each call.
 */
package com.syvonix.mop.plugins.maps.location;

import android.content.Context;

import com.syvonix.lib.applet.sdk.location.CoordType;
import com.syvonix.lib.applet.sdk.location.ILocationClient;
import com.syvonix.lib.applet.sdk.location.LocationCallback;
import com.syvonix.mop.plugins.maps.location.client.AMapLocClient;
import com.syvonix.mop.plugins.maps.location.client.BaiduLocClient;
import com.syvonix.mop.plugins.maps.location.client.GoogleLocationClient;
import com.syvonix.mop.plugins.maps.location.client.TencentLocationClient;
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer.UsingMap;
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils;
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils;

public class LocationUtils {

    /**
     * Each of the four factories below passes its arguments unchanged to its provider's client
     * constructor, or returns null when that provider's SDK is reported missing; callers read null
     * as "try the next one" or "nothing available".
     */
    private static ILocationClient createAmapClient(
            Context context,
            boolean singleUpdate,
            boolean allowBackground,
            boolean highAccuracy,
            CoordType coordType,
            LocationCallback locationCallback) {
        if (LocationSdkChecks.isAmapAvailable()) {
            return new AMapLocClient(
                    context,
                    singleUpdate,
                    allowBackground,
                    highAccuracy,
                    coordType,
                    locationCallback);
        }
        return null;
    }

    private static ILocationClient createBaiduClient(
            Context context,
            boolean singleUpdate,
            boolean allowBackground,
            boolean highAccuracy,
            CoordType coordType,
            LocationCallback locationCallback) {
        if (LocationSdkChecks.isBaiduAvailable()) {
            return new BaiduLocClient(
                    context,
                    singleUpdate,
                    allowBackground,
                    highAccuracy,
                    coordType,
                    locationCallback);
        }
        return null;
    }

    private static ILocationClient createTencentClient(
            Context context,
            boolean singleUpdate,
            boolean allowBackground,
            boolean highAccuracy,
            CoordType coordType,
            LocationCallback locationCallback) {
        if (LocationSdkChecks.isTencentAvailable()) {
            return new TencentLocationClient(
                    context,
                    singleUpdate,
                    allowBackground,
                    highAccuracy,
                    coordType,
                    locationCallback);
        }
        return null;
    }

    /**
     * This is the Google fallback. createLocationClient reaches it for GOOGLE, for any unmatched
     * value including null, and for AUTO once AMap, Baidu and Tencent have all returned null.
     */
    private static ILocationClient createDefaultClient(
            Context context,
            boolean singleUpdate,
            boolean allowBackground,
            boolean highAccuracy,
            CoordType coordType,
            LocationCallback locationCallback) {
        if (LocationSdkChecks.isGoogleAvailable()) {
            return new GoogleLocationClient(
                    context,
                    singleUpdate,
                    allowBackground,
                    highAccuracy,
                    coordType,
                    locationCallback);
        } else {
            return null;
        }
    }

    public static ILocationClient createLocationClient(
            Context context,
            boolean singleUpdate,
            boolean allowBackground,
            boolean highAccuracy,
            CoordType coordType,
            LocationCallback locationCallback) {
        // The preference is fetched on every call rather than cached here, so a later change
        // affects the next client created.
        UsingMap usingMap = InitializerUtils.getUsingMap(context);
        ILocationClient locationClient;
        // AUTO tries AMap, then Baidu, then Tencent, and returns the first non-null client. With
        // only the Tencent SDK present, two nulls come back before the Tencent client is returned.
        // If all three are null, control leaves this branch and reaches the Google fallback at the
        // end.
        if (usingMap == UsingMap.AUTO) {
            locationClient = createAmapClient(context, singleUpdate, allowBackground, highAccuracy, coordType, locationCallback);
            if (locationClient != null) {
                return locationClient;
            }
            locationClient = createBaiduClient(context, singleUpdate, allowBackground, highAccuracy, coordType, locationCallback);
            if (locationClient != null) {
                return locationClient;
            }
            locationClient = createTencentClient(context, singleUpdate, allowBackground, highAccuracy, coordType, locationCallback);
            if (locationClient != null) {
                return locationClient;
            }
        } else if (usingMap == UsingMap.AMAP) {
            // An explicit AMAP, BAIDU or TENCENT choice returns that provider's client or null,
            // and never falls back to Google.
            return createAmapClient(context, singleUpdate, allowBackground, highAccuracy, coordType, locationCallback);
        } else if (usingMap == UsingMap.BAIDU) {
            return createBaiduClient(context, singleUpdate, allowBackground, highAccuracy, coordType, locationCallback);
        } else if (usingMap == UsingMap.TENCENT) {
            return createTencentClient(context, singleUpdate, allowBackground, highAccuracy, coordType, locationCallback);
        }
        return createDefaultClient(context, singleUpdate, allowBackground, highAccuracy, coordType, locationCallback);
    }

    /**
     * Gives the same answer as createLocationClient without building a client: for each preference
     * value it checks exactly the SDKs that method would try, including Google for AUTO and for
     * unmatched values. It is true when that method would return non-null, provided the checks
     * answer the same way on both calls.
     */
    public static boolean hasLocationClientCanUse(Context context) {
        UsingMap usingMap = InitializerUtils.getUsingMap(context);
        if (usingMap == UsingMap.AUTO) {
            return LocationSdkChecks.isAmapAvailable() || LocationSdkChecks.isBaiduAvailable() || LocationSdkChecks.isTencentAvailable() || LocationSdkChecks.isGoogleAvailable();
        } else if (usingMap == UsingMap.AMAP) {
            return LocationSdkChecks.isAmapAvailable();
        } else if (usingMap == UsingMap.BAIDU) {
            return LocationSdkChecks.isBaiduAvailable();
        } else if (usingMap == UsingMap.TENCENT) {
            return LocationSdkChecks.isTencentAvailable();
        } else {
            return LocationSdkChecks.isGoogleAvailable();
        }
    }

    /**
     * Needs both the map and the location side of a provider. GOOGLE always yields null.
     */
    public static String getFullProviderName(Context context) {
        UsingMap usingMap = InitializerUtils.getUsingMap(context);
        // AUTO keeps the AMap, Baidu, Tencent priority but needs a provider's map SDK and location
        // SDK together; a provider with only one of them is skipped, so AMap location without the
        // AMap map moves on to Baidu.
        if (usingMap == UsingMap.AUTO) {
            if (MarkerUtils.isAmapMapAvailable() && LocationSdkChecks.isAmapAvailable()) {
                return "amap";
            } else if (MarkerUtils.isBaiduMapAvailable() && LocationSdkChecks.isBaiduAvailable()) {
                return "baidu";
            } else if (MarkerUtils.isTencentMapAvailable() && LocationSdkChecks.isTencentAvailable()) {
                return "tencent";
            } else {
                return null;
            }
        } else if (usingMap == UsingMap.AMAP) {
            if (MarkerUtils.isAmapMapAvailable() && LocationSdkChecks.isAmapAvailable()) {
                return "amap";
            } else {
                return null;
            }
        } else if (usingMap == UsingMap.BAIDU) {
            if (MarkerUtils.isBaiduMapAvailable() && LocationSdkChecks.isBaiduAvailable()) {
                return "baidu";
            } else {
                return null;
            }
        } else if (usingMap == UsingMap.TENCENT) {
            if (MarkerUtils.isTencentMapAvailable() && LocationSdkChecks.isTencentAvailable()) {
                return "tencent";
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * AMap and Baidu are judged on their location SDK alone, while Tencent also needs the Tencent
     * map SDK, both in AUTO and in the explicit TENCENT case. There is no Google name, so GOOGLE
     * and unmatched values return null.
     */
    public static String getLocationProviderName(Context context) {
        UsingMap usingMap = InitializerUtils.getUsingMap(context);
        if (usingMap == UsingMap.AUTO) {
            if (LocationSdkChecks.isAmapAvailable()) {
                return "amap";
            } else if (LocationSdkChecks.isBaiduAvailable()) {
                return "baidu";
            } else if (MarkerUtils.isTencentMapAvailable() && LocationSdkChecks.isTencentAvailable()) {
                return "tencent";
            } else {
                return null;
            }
        } else if (usingMap == UsingMap.AMAP) {
            if (LocationSdkChecks.isAmapAvailable()) {
                return "amap";
            } else {
                return null;
            }
        } else if (usingMap == UsingMap.BAIDU) {
            if (LocationSdkChecks.isBaiduAvailable()) {
                return "baidu";
            } else {
                return null;
            }
        } else if (usingMap == UsingMap.TENCENT) {
            if (MarkerUtils.isTencentMapAvailable() && LocationSdkChecks.isTencentAvailable()) {
                return "tencent";
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * AMap needs only its map SDK here, whereas Baidu and Tencent each also need their location
     * SDK. With the AMap map present but AMap location absent, AUTO returns "amap" here while
     * getLocationProviderName may return "baidu", so the two names can differ.
     */
    public static String getMapProviderName(Context context) {
        UsingMap usingMap = InitializerUtils.getUsingMap(context);
        if (usingMap == UsingMap.AUTO) {
            if (MarkerUtils.isAmapMapAvailable()) {
                return "amap";
            } else if (MarkerUtils.isBaiduMapAvailable() && LocationSdkChecks.isBaiduAvailable()) {
                return "baidu";
            } else if (MarkerUtils.isTencentMapAvailable() && LocationSdkChecks.isTencentAvailable()) {
                return "tencent";
            } else {
                return null;
            }
        } else if (usingMap == UsingMap.AMAP) {
            if (MarkerUtils.isAmapMapAvailable()) {
                return "amap";
            } else {
                return null;
            }
        } else if (usingMap == UsingMap.BAIDU) {
            if (MarkerUtils.isBaiduMapAvailable() && LocationSdkChecks.isBaiduAvailable()) {
                return "baidu";
            } else {
                return null;
            }
        } else if (usingMap == UsingMap.TENCENT) {
            if (MarkerUtils.isTencentMapAvailable() && LocationSdkChecks.isTencentAvailable()) {
                return "tencent";
            } else {
                return null;
            }
        } else {
            return null;
    }
    }
}
