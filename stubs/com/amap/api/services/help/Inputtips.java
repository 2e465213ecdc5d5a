// Stand-in for the AMap search SDK (com.amap.api.services), whose POI search is a server that cannot be had here:
// it searches the places listed in the JSON file that the system property "amap.search.places" names. See the
// README's Stand-ins section.
package com.amap.api.services.help;

/** Input tips: only the listener the location screen clears. */
public class Inputtips {
    private InputtipsListener listener;

    public interface InputtipsListener {
        void onGetInputtips(java.util.List<Object> tips, int rCode);
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }
}
