// Stand-in for the AMap 3D map SDK (com.amap.api.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.amap.api.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** A fragment that shows a map (the location screen's); the map is there once the fragment's view is. */
public class SupportMapFragment extends Fragment {
    private static final String OPTIONS = "MapOptions";
    private AMap map;

    public static SupportMapFragment newInstance(AMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(OPTIONS, options);
        fragment.setArguments(arguments);
        return fragment;
    }

    public AMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        AMapOptions options = arguments == null ? null : (AMapOptions) arguments.getSerializable(OPTIONS);
        MapLayer layer = new MapLayer(inflater.getContext());
        map = new AMap(layer, options == null ? new AMapOptions() : options);
        return layer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (map != null) map.setMyLocationEnabled(false);
    }
}
