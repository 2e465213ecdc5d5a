// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Icons from bitmaps and the app's resources (read with the context of the maps made). */
public final class BitmapDescriptorFactory {
    private static Context context;

    private BitmapDescriptorFactory() {
    }

    /** The maps tell the factory their app. */
    public static void setContext(Context appContext) {
        context = appContext;
    }

    /** null for a null bitmap. */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromResource(int resId) {
        return fromBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
    }

}
