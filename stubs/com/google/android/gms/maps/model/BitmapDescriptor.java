// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), without Play Services, which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An icon; each one is itself (compared by identity). */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }
}
