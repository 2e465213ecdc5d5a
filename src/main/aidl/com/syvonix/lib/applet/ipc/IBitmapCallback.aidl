package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;

interface IBitmapCallback {
    void onResult(in Bitmap bitmap);
}
