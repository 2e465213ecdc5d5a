// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.map.MapTextureView;

/** The map's view: a texture it would draw on (nothing is drawn), the scale bar and logo switches; a tap on it goes to the map. */
public class TextureMapView extends FrameLayout {
    private final BaiduMap map;
    private boolean scaleControlShown;
    private LogoPosition logoPosition = LogoPosition.logoPostionleftBottom;
    private float downX;
    private float downY;

    public TextureMapView(Context context, BaiduMapOptions options) {
        super(context);
        addView(new MapTextureView(context), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        map = new BaiduMap(this, options);
        scaleControlShown = options.scaleControl;
    }

    public BaiduMap getMap() { return map; }
    public void showScaleControl(boolean shown) { scaleControlShown = shown; }
    public boolean isScaleControlShown() { return scaleControlShown; }
    public void setLogoPosition(LogoPosition position) { logoPosition = position; }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.onTouch(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
