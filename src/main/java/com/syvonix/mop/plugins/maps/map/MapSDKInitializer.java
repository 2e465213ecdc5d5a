/*
 * A static facade that cannot be instantiated and forwards provider setup values straight to
 * InitializerUtils for the given Context: privacy consent flags, the Baidu coordinate type, a
 * Tencent secret key and the chosen map provider.
 */
package com.syvonix.mop.plugins.maps.map;

import android.content.Context;

import com.syvonix.mop.plugins.maps.map.util.InitializerUtils;

public class MapSDKInitializer {

    /**
     * AUTO lets LocationUtils choose among AMAP, BAIDU and TENCENT by availability, falling back
     * to the Google client for location; each other constant pins one provider.
     */
    public enum UsingMap {
        AUTO,
        AMAP,
        BAIDU,
        TENCENT,
        GOOGLE;
    }

    private MapSDKInitializer() {
    }

    public static void setAMapPrivacy(Context context, boolean contains, boolean show, boolean agree) {
        InitializerUtils.setAmapAgreePrivacy(context, contains, show, agree);
    }

    public enum CoordType {
        /**
         * 国家测绘局标准
         */
        GCJ02,
        /**
         * 百度经纬度坐标系 , 在国测局坐标系上的二次加密
         */
        BD09LL
    }

    @Deprecated
    public static void setBaiduMapCoordType(Context context, com.baidu.mapapi.CoordType coordType){
        // Both overloads pass only the constant's name(), so renaming a constant changes the
        // string handed on.
        InitializerUtils.setCoordType(context, coordType.name());
    }

    public static void setBaiduMapCoordType(Context context, CoordType coordType){
        InitializerUtils.setCoordType(context, coordType.name());
    }

    public static void setBaiduLocationAgreePrivacy(Context context, boolean isAgree){
        InitializerUtils.setBaiduLocationAgreePrivacy(context, isAgree);
    }

    public static void setBaiduMapAgreePrivacy(Context context, boolean isAgree) {
        InitializerUtils.setBaiduMapAgreePrivacy(context, isAgree);
    }

    public static void setTencentLocationAgreePrivacy(Context context, Boolean isAgree) {
        InitializerUtils.setTencentLocationAgreePrivacy(context, isAgree);
    }

    public static void setTencentMapAgreePrivacy(Context context, Boolean isAgree) {
        InitializerUtils.setTencentMapAgreePrivacy(context, isAgree);
    }

    public static void setTencentSecretKey(Context context, String secretKey){
        InitializerUtils.setSecretKey(context, secretKey);
    }

    /**
     * Arguments arrive as show, contains, agree, which is a different order from setAMapPrivacy's
     * contains, show, agree; each is forwarded in the position it was received.
     */
    public static void setAMapLocationPrivacy(Context context, boolean show, boolean contains, boolean agree) {
        InitializerUtils.setAmapLocationAgreePrivacy(context, show, contains, agree);
    }

    public static void setUsingMap(Context context, UsingMap usingMap){
        InitializerUtils.setUsingMap(context, usingMap);
    }
}
