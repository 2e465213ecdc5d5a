/*
 * Persists map SDK settings in one SharedPreferences file: the chosen map, the coordinate type, a
 * secret key and per-SDK privacy consent flags. Each getter returns a default when its key was
 * never written. Each setter writes through apply(), so later getters see the change at once while
 * the disk write happens in the background. AMap consents are stored as one comma-joined string of
 * three booleans. Baidu and Tencent consents each use a plain boolean key.
 */
package com.syvonix.mop.plugins.maps.map.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvonix.mop.plugins.maps.map.MapSDKInitializer;

public class InitializerUtils {

    private static final String SHARED_NAME = "map_sdk_initializer";
    private static final String KEY_USING_MAP = "usingMap";
    private static final String KEY_COORD_TYPE = "coordType";
    private static final String KEY_SECRET_KEY = "secretKey";
    private static final String KEY_AMAP_AGREE_PRIVACY = "amapAgreePrivacy";
    private static final String KEY_AMAP_LOCATION_AGREE_PRIVACY = "amapLocationAgreePrivacy";
    private static final String KEY_BAIDU_MAP_AGREE_PRIVACY = "baiduMapAgreePrivacy";
    private static final String KEY_BAIDU_LOCATION_AGREE_PRIVACY = "baiduLocationAgreePrivacy";
    private static final String KEY_TENCENT_MAP_AGREE_PRIVACY = "tencentMapAgreePrivacy";
    private static final String KEY_TENCENT_LOCATION_AGREE_PRIVACY = "tencentLocationAgreePrivacy";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_MULTI_PROCESS asks the platform to reload the file if another process changed it
        // since it was loaded.
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static MapSDKInitializer.UsingMap getUsingMap(Context context) {
        // The value is stored as the enum constant's name. valueOf throws IllegalArgumentException
        // if the stored text matches no UsingMap constant, and a missing key falls back to AUTO.
        String name = getPreferences(context).getString(KEY_USING_MAP, null);
        if (name != null) {
            return MapSDKInitializer.UsingMap.valueOf(name);
        }
        return MapSDKInitializer.UsingMap.AUTO;
    }

    public static void setUsingMap(Context context, MapSDKInitializer.UsingMap usingMap) {
        getPreferences(context).edit().putString(KEY_USING_MAP, usingMap.name()).apply();
    }

    public static String getCoordType(Context context) {
        // Kept as a free-form string rather than an enum, so any value passed to setCoordType
        // comes back unchanged. An unset key yields the name of GCJ02.
        String name = getPreferences(context).getString(KEY_COORD_TYPE, null);
        if (name != null) {
            return name;
        }
        return MapSDKInitializer.CoordType.GCJ02.name();
    }

    public static void setCoordType(Context context, String coordType) {
        getPreferences(context).edit().putString(KEY_COORD_TYPE, coordType).apply();
    }

    public static String getSecretKey(Context context) {
        // Returns null when no key has been stored.
        return getPreferences(context).getString(KEY_SECRET_KEY, null);
    }

    public static void setSecretKey(Context context, String secretKey) {
        getPreferences(context).edit().putString(KEY_SECRET_KEY, secretKey).apply();
    }

    public static boolean[] getAmapAgreePrivacy(Context context) {
        // An empty string, which is also the default for a missing key, means no consent was
        // given, so all three flags are false.
        String value = getPreferences(context).getString(KEY_AMAP_AGREE_PRIVACY, "");
        if (value.isEmpty()) {
            return new boolean[]{false, false, false};
        }
        // Expects the three-part form written by setAmapAgreePrivacy. Each part goes through
        // parseBoolean, so any text other than a case-insensitive "true" reads as false.
        String[] split = value.split(",");
        return new boolean[]{
                Boolean.parseBoolean(split[0]),
                Boolean.parseBoolean(split[1]),
                Boolean.parseBoolean(split[2])};
    }

    public static void setAmapAgreePrivacy(Context context, boolean apiKeyAgree,
                                           boolean httpsAgree, boolean httpAgree) {
        // Joins the flags in apiKey, https, http order, which is the order the getter reads back.
        // For example, true, false, true becomes "true,false,true".
        StringBuilder sb = new StringBuilder();
        sb.append(apiKeyAgree).append(",");
        sb.append(httpsAgree).append(",");
        sb.append(httpAgree);
        getPreferences(context).edit().putString(KEY_AMAP_AGREE_PRIVACY, sb.toString()).apply();
    }

    public static boolean[] getAmapLocationAgreePrivacy(Context context) {
        // Uses the same three-flag encoding as the AMap map consent under its own key, so the two
        // consents are stored independently.
        String value = getPreferences(context).getString(KEY_AMAP_LOCATION_AGREE_PRIVACY, "");
        if (value.isEmpty()) {
            return new boolean[]{false, false, false};
        }
        String[] split = value.split(",");
        return new boolean[]{
                Boolean.parseBoolean(split[0]),
                Boolean.parseBoolean(split[1]),
                Boolean.parseBoolean(split[2])};
    }

    public static void setAmapLocationAgreePrivacy(Context context, boolean apiKeyAgree,
                                                   boolean httpsAgree, boolean httpAgree) {
        StringBuilder sb = new StringBuilder();
        sb.append(apiKeyAgree).append(",");
        sb.append(httpsAgree).append(",");
        sb.append(httpAgree);
        getPreferences(context).edit().putString(KEY_AMAP_LOCATION_AGREE_PRIVACY, sb.toString()).apply();
    }

    public static boolean getBaiduMapAgreePrivacy(Context context) {
        // Defaults to false, so consent reads as given only after it has been set explicitly.
        return getPreferences(context).getBoolean(KEY_BAIDU_MAP_AGREE_PRIVACY, false);
    }

    public static void setBaiduMapAgreePrivacy(Context context, boolean agree) {
        getPreferences(context).edit().putBoolean(KEY_BAIDU_MAP_AGREE_PRIVACY, agree).apply();
    }

    public static boolean getBaiduLocationAgreePrivacy(Context context) {
        return getPreferences(context).getBoolean(KEY_BAIDU_LOCATION_AGREE_PRIVACY, false);
    }

    public static void setBaiduLocationAgreePrivacy(Context context, boolean agree) {
        getPreferences(context).edit().putBoolean(KEY_BAIDU_LOCATION_AGREE_PRIVACY, agree).apply();
    }

    public static boolean getTencentMapAgreePrivacy(Context context) {
        return getPreferences(context).getBoolean(KEY_TENCENT_MAP_AGREE_PRIVACY, false);
    }

    public static void setTencentMapAgreePrivacy(Context context, Boolean agree) {
        // The Boolean is unboxed for putBoolean, so a null argument throws NullPointerException.
        getPreferences(context).edit().putBoolean(KEY_TENCENT_MAP_AGREE_PRIVACY, agree).apply();
    }

    public static boolean getTencentLocationAgreePrivacy(Context context) {
        return getPreferences(context).getBoolean(KEY_TENCENT_LOCATION_AGREE_PRIVACY, false);
    }

    public static void setTencentLocationAgreePrivacy(Context context, Boolean agree) {
        getPreferences(context).edit().putBoolean(KEY_TENCENT_LOCATION_AGREE_PRIVACY, agree).apply();
    }
}
