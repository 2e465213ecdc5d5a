// Stand-in for the Baidu map SDK's own GL texture view (com.baidu.platform.comapi.map), which cannot run
// here: it draws nothing. See the README's Stand-ins section.
package com.baidu.platform.comapi.map;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

/** A texture view that would render with GL on the EGL window surfaces its factory makes. */
public class GLTextureView extends TextureView {
    private GLSurfaceView.EGLWindowSurfaceFactory eglWindowSurfaceFactory;

    public GLTextureView(Context context) {
        super(context);
    }
}
