// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** A fragment that shows a map; the map is there once the fragment's view is. */
public class SupportMapFragment extends Fragment {
    private static final String OPTIONS = "MapOptions";
    private TencentMap map;

    public static SupportMapFragment newInstance(TencentMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(OPTIONS, options);
        fragment.setArguments(arguments);
        return fragment;
    }

    public TencentMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        TencentMapOptions options = arguments == null ? null : (TencentMapOptions) arguments.getSerializable(OPTIONS);
        MapLayer layer = new MapLayer(inflater.getContext());
        map = new TencentMap(layer, options == null ? new TencentMapOptions() : options);
        return layer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (map != null) map.setMyLocationEnabled(false);
    }
}
