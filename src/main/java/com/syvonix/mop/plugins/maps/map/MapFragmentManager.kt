/*
 * Tracks the map fragments created for an applet, each keyed by its mapId, and throttles toasts.
 * createFragment checks that the mapId is not already taken, resolves the map type, builds the
 * matching SDK fragment and stores it in the shared list. getFragment, updateMapParams,
 * updateCustomCallouts and removeFragment then find that entry by a linear search on mapId, so a
 * map must be created before any of them can reach it. All of them share the one mapFragments
 * list, and showToast keeps its own last-shown time.
 */
package com.syvonix.mop.plugins.maps.map

import android.content.Context
import androidx.fragment.app.Fragment
import android.view.Surface
import android.widget.Toast
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.control.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.fragment.AMapFragment
import com.syvonix.mop.plugins.maps.map.fragment2.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.map.model.MapParams

class MapFragmentManager() {

    private val mapFragments by lazy {
        ArrayList<IMapFragment>()
    }
    private var lastToastTime = 0L

    fun showToast(context: Context, msg: String, duration: Int) {
        val now = System.currentTimeMillis()
        // A toast is shown only when more than 2000 ms have passed since the last one shown. For
        // example, with the last toast at 10000 a call at 11500 is dropped and does not reset the
        // clock, so a call at 12001 is shown. The initial 0 lets the first call through.
        if (now - lastToastTime > 2000) {
            Toast.makeText(context, msg, duration).show()
            lastToastTime = now
        }

    }

    fun removeFragment(mapId: String): Fragment? {
        val iterator = mapFragments.iterator()
        while (iterator.hasNext()) {
            val mapFragment = iterator.next()
            // Only the first matching entry is removed, and it is returned cast to Fragment so the
            // caller can detach it.
            if (mapFragment.mapParams.mapId == mapId) {
                iterator.remove()
                return mapFragment as Fragment
            }
        }
        return null
    }

    fun createFragment(context: Context, mapParams: MapParams, eventHandler: FinEventHandler): Pair<Fragment?, String?> {
        val mapFragment = mapFragments.find {
            it.mapParams.mapId == mapParams.mapId
        }
        if (mapFragment != null) {
            return Pair(null, "map with mapId(${mapParams.mapId}) already existed")
        }

        val resolveMapType = MarkerUtils.resolveMapType(context, mapParams.map)
        val mapType = resolveMapType.first
        // A null type means resolution failed, and the second value carries the reason. That
        // reason is shown and also returned, with "" when none was given.
        if (mapType == null) {
            val resolveMapTypeError = resolveMapType.second ?: ""
            showToast(context, resolveMapTypeError, Toast.LENGTH_SHORT)
            return Pair(null, resolveMapTypeError)
        }

        // The fragments of the other SDKs come with them; any other type is drawn by AMap.
        val fragment = when (mapType) {
            "google" -> {
                GoogleMapFragment.create(mapParams)
            }
            "tencent" -> {
                // Tencent may render to a host-supplied Surface; a non-Surface result is passed on as
                // null.
                val customGetSurface = eventHandler.customInvoke("customGetSurface", mapParams.mapId)
                TencentMapFragment.create(context, mapParams, customGetSurface as? Surface)
            }
            "baidu" -> {
                // Baidu may render to a host-supplied Surface; a non-Surface result is passed on as
                // null.
                val customGetSurface = eventHandler.customInvoke("customGetSurface", mapParams.mapId)
                BaiduMapFragment.createFragment(context, mapParams, customGetSurface as? Surface)
            }
            else -> {
                AMapFragment.create(context, mapParams)
            }
        } as Fragment
        // Every factory result is cast to both Fragment and IMapFragment, so a fragment type
        // missing either one throws ClassCastException here before it is stored.
        mapFragments.add(fragment as IMapFragment)
        return Pair(fragment, null)
    }

    fun getFragment(mapId: String): IMapFragment? {
        return mapFragments.find {
            it.mapParams.mapId == mapId
        }
    }

    /**
     * Returns false when no map has this mapId. Otherwise the fragment applies the new params
     * itself.
     */
    fun updateMapParams(mapParams: MapParams): Boolean {
        val mapFragment = mapFragments.find {
            it.mapParams.mapId == mapParams.mapId
        }
        return if (mapFragment != null) {
            mapFragment.updateMapParams(mapParams)
            true
        } else {
            false
        }
    }


    /**
     * Returns false for an unknown mapId. Otherwise the callouts are handed to the fragment to
     * redraw its markers.
     */
    fun updateCustomCallouts(mapId: String, customCalloutParams: List<CustomCalloutCoverParams>): Boolean {
        val mapFragment = mapFragments.find {
            it.mapParams.mapId == mapId
        }
        return if (mapFragment != null) {
            mapFragment.refreshMarkerCallouts(customCalloutParams)
            true
        } else {
            false
        }
    }
}
