// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** Null when there is no bitmap. */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

    /** The image file at path; null when it does not decode. */
    public static BitmapDescriptor fromPath(String path) {
        return fromBitmap(BitmapFactory.decodeFile(path));
    }

    /** The view drawn at its own size; null for no view, or one that measures empty. */
    public static BitmapDescriptor fromView(View view) {
        if (view == null) return null;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) return null;
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }
}
