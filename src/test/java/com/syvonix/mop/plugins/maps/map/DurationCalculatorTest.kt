/*
 * Robolectric tests of the spherical distance that DistanceUtils gives and of how
 * DurationCalculator sets a ValueAnimator's duration for one segment. Each segment gets its share
 * of a total duration, in proportion to its part of a total distance, less any lag passed in.
 */
package com.syvonix.mop.plugins.maps.map

import android.animation.ValueAnimator
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.util.DistanceUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DurationCalculatorTest {

    private val origin = LatLng(0.0, 0.0)
    private val oneDegreeEast = LatLng(0.0, 1.0)

    @Test
    fun oneDegreeOfLongitudeOnTheEquatorIsAbout111km() {
        // 111195 m matches 2π × 6,371,000 m / 360, one degree on a sphere of the mean Earth
        // radius, within 1 m.
        assertEquals(111195.0, DistanceUtils.distanceBetween(origin, oneDegreeEast), 1.0)
    }

    @Test
    fun eachSegmentGetsItsShareOfTheDurationLessTheLag() {
        val segment = DistanceUtils.distanceBetween(origin, oneDegreeEast)
        // Four such segments over 2000 ms, so one segment's share is 2000 / 4 = 500 ms.
        val calculator = DurationCalculator(segment * 4, 2000)

        assertEquals(500L, calculator.configure(ValueAnimator(), origin, oneDegreeEast).duration)
        assertEquals(400L, calculator.configure(ValueAnimator(), oneDegreeEast, origin, 100L).duration)
        // A lag longer than the share floors the duration at 0; elapsed still follows the plan.
        assertEquals(0L, calculator.configure(ValueAnimator(), origin, oneDegreeEast, 900L).duration)
        // elapsed sums the planned shares, 3 × 500 = 1500, not the 500 + 400 + 0 that the
        // animators got.
        assertEquals(1500L, calculator.elapsed)
    }
}
