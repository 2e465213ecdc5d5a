package com.syvonix.mop.plugins.maps.map.util

import android.animation.TypeEvaluator
import com.syvonix.mop.plugins.maps.map.model.LatLng

/** The point at fraction of the straight way from start to end. */
class LatLngEvaluator : TypeEvaluator<LatLng> {
    /**
     * This interpolates linearly in degrees, not along a great circle. A fraction of 0.5 between
     * longitudes 10 and 20 gives 15.
     */
    override fun evaluate(fraction: Float, start: LatLng, end: LatLng) = LatLng(
        start.latitude + (end.latitude - start.latitude) * fraction,
        start.longitude + (end.longitude - start.longitude) * fraction
    )
}
