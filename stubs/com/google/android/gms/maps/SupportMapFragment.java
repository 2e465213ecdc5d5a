// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), without Play Services, which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** A fragment that shows a map; the map is handed out once the fragment's view is made. */
public class SupportMapFragment extends Fragment {
    private static final String OPTIONS = "MapOptions";
    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(OPTIONS, options);
        fragment.setArguments(arguments);
        return fragment;
    }

    /** Hands the map to callback once the fragment's view (and so the map) is there. */
    public void getMapAsync(OnMapReadyCallback callback) {
        View view = getView();
        // Calls before onCreateView throw here; the Maps SDK queues them until the map is ready.
        if (view == null) throw new IllegalStateException("the map's view is not made yet");
        view.post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        GoogleMapOptions options = arguments == null ? null : (GoogleMapOptions) arguments.getSerializable(OPTIONS);
        MapLayer layer = new MapLayer(inflater.getContext());
        map = new GoogleMap(layer, options == null ? new GoogleMapOptions() : options);
        return layer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (map != null) map.setMyLocationEnabled(false);
    }
}
