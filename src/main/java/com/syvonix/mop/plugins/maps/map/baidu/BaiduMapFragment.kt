package com.syvonix.mop.plugins.maps.map.baidu

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Handler
import android.view.Surface
import com.baidu.mapapi.map.Circle
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.Polygon
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import kotlin.jvm.internal.Ref

// 纹理加载完成或失败后在主线程重新绘制折线
class PolylineTextureCallback internal constructor(
    private val fragment: BaiduMapFragment,
    private val polyline: com.syvonix.mop.plugins.maps.map.model.Polyline,
    private val options: PolylineOptions,
    private val mapPolyline: Ref.ObjectRef<Polyline?>
) : BitmapCallback {

    /**
     * The bitmap callback may arrive off the main thread, so drawing is posted to the UI thread.
     * If the fragment has lost its activity, nothing is drawn.
     */
    override fun onLoadSuccess(r: Bitmap) {
        fragment.activity?.runOnUiThread {
            // The element is read when the draw runs, not when the callback was created, so it
            // picks up any polyline assigned meanwhile.
            fragment.drawPolyline(polyline, options, mapPolyline.element, texture = r)
        }
    }

    override fun onLoadFailure() {
        fragment.activity?.runOnUiThread {
            // On failure the polyline is still drawn, just without a texture.
            fragment.drawPolyline(polyline, options, mapPolyline.element)
        }
    }
}

class SurfaceWindowFactory internal constructor(private val surface: Surface) :
    GLSurfaceView.EGLWindowSurfaceFactory {

    override fun createWindowSurface(
        egl: EGL10,
        display: EGLDisplay?,
        config: EGLConfig?,
        nativeWindow: Any?
    ): EGLSurface? {
        // Returning null rather than throwing lets the GLSurfaceView handle a failed surface
        // creation. The nativeWindow argument is ignored in favour of the stored surface.
        var eglSurface: EGLSurface? = null
        try {
            eglSurface = egl.eglCreateWindowSurface(display, config, surface, null)
        } catch (e: IllegalArgumentException) {
            // 创建失败时返回 null
        }
        return eglSurface
    }

    override fun destroySurface(egl: EGL10?, display: EGLDisplay?, surface: EGLSurface?) {
        egl?.eglDestroySurface(display, surface)
    }
}

// lazy 初始化使用的工厂
internal object CircleListFactory : () -> MutableList<Circle> {
    override fun invoke(): ArrayList<Circle> {
        return ArrayList()
    }
}

internal object MarkerListFactory : () -> MutableList<com.syvonix.mop.plugins.maps.map.model.Marker> {
    override fun invoke(): ArrayList<com.syvonix.mop.plugins.maps.map.model.Marker> {
        return ArrayList()
    }
}

internal object BaiduMarkerListFactory : () -> MutableList<Marker> {
    override fun invoke(): ArrayList<Marker> {
        return ArrayList()
    }
}

internal object PolylineListFactory : () -> MutableList<Polyline> {
    override fun invoke(): ArrayList<Polyline> {
        return ArrayList()
    }
}

internal object PolygonListFactory : () -> MutableList<Polygon> {
    override fun invoke(): ArrayList<Polygon> {
        return ArrayList()
    }
}

internal object LongListFactory : () -> MutableList<Long> {
    override fun invoke(): ArrayList<Long> {
        return ArrayList()
    }
}

internal object HandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        // The no-arg Handler binds to the calling thread's Looper, so the first lazy access must
        // happen on a thread that has one.
        return Handler()
    }
}
