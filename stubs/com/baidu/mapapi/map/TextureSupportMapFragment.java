// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** A fragment that shows a map on a TextureMapView; the map is there once the fragment's view is. */
public class TextureSupportMapFragment extends Fragment {
    private TextureMapView mapView;

    public TextureMapView getMapView() {
        return mapView;
    }

    public BaiduMap getBaiduMap() {
        return mapView == null ? null : mapView.getMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new TextureMapView(inflater.getContext(), new BaiduMapOptions());
        return mapView;
    }
}
