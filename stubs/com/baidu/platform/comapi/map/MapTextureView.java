// Stand-in for the Baidu map SDK's own GL texture view (com.baidu.platform.comapi.map), which cannot run
// here: it draws nothing. See the README's Stand-ins section.
package com.baidu.platform.comapi.map;

import android.content.Context;

/** The map's texture in its TextureMapView. */
public class MapTextureView extends GLTextureView {
    public MapTextureView(Context context) {
        super(context);
    }
}
