package com.syvonix.mop.plugins.maps.map

import android.animation.ValueAnimator
import com.syvonix.mop.plugins.maps.map.util.DistanceUtils
import com.syvonix.mop.plugins.maps.map.model.LatLng
import kotlin.math.roundToLong

class DurationCalculator(private val totalDistance: Double, private val duration: Int) {
    var elapsed = 0L

    fun configure(
        animator: ValueAnimator,
        from: LatLng,
        to: LatLng,
        delay: Long = 0L
    ): ValueAnimator {
        val distance = DistanceUtils.distanceBetween(
            from,
            to
        )
        // Each segment gets its distance's share of the total duration, rounded to whole
        // milliseconds; e.g. 250 m of 1000 m over 2000 ms gives 500.
        // A path whose points are all one takes no time (0 / 0 would be NaN).
        val travel = if (totalDistance > 0) (distance / this.totalDistance * this.duration).roundToLong() else 0L
        // elapsed adds the planned time, not the shortened time, so it tracks the ideal schedule.
        this.elapsed += travel
        val segmentDuration = travel - delay
        return animator.apply {
            setObjectValues(from, to)
            // Duration is floored at 0 when accumulated lag exceeds the segment's share.
            setDuration(if (segmentDuration < 0L) 0L else segmentDuration)
        }
    }
}
