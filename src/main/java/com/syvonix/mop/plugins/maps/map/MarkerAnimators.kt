package com.syvonix.mop.plugins.maps.map

import android.animation.ValueAnimator
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils

/** Moves the map SDK's marker to each position of the animation. */
class MarkerPositionListener(private val marker: Any) : ValueAnimator.AnimatorUpdateListener {
    /**
     * animatedValue is cast to LatLng; an animator producing other values throws
     * ClassCastException.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) = MarkerUtils.setPosition(marker, animation.animatedValue as LatLng)
}

/** Turns the map SDK's marker to each angle of the animation (clockwise degrees). */
class MarkerRotateUpdater(private val marker: Any) : ValueAnimator.AnimatorUpdateListener {
    /**
     * The animator must produce Float values, or the cast throws.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) = MarkerUtils.setRotation(marker, animation.animatedValue as Float)
}
