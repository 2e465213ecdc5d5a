// Stand-in for the AMap 3D map SDK (com.amap.api.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.amap.api.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** The map's view: it draws nothing; a tap on it goes to the map. */
final class MapLayer extends FrameLayout {
    AMap map;
    private float downX;
    private float downY;

    MapLayer(Context context) {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map != null) map.onTouch(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && map != null
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
