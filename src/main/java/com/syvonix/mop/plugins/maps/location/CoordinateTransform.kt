/*
 * Shifts a latitude and longitude pair by a fixed offset and applies a small polar correction,
 * returning the corrected pair as a Coordinate. There is no shared state, but callers need an
 * instance because the method is not in the companion.
 */
package com.syvonix.mop.plugins.maps.location

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class CoordinateTransform {

    /**
     * The companion object is empty, so transform is reached only through an instance.
     */
    companion object

    ///////////////////////////////////////////////////////////////////////////
    // public method
    ///////////////////////////////////////////////////////////////////////////

    fun transform(lat : Double, lng : Double): Coordinate {
        val x : Double = lng - 0.0065
        val y : Double = lat - 0.006
        // The radius is shrunk by a sine term of the shifted latitude. For example, lat 0.006 and
        // lng 0.0065 give x = y = 0, so z = 0 and the result is (0, 0).
        val z: Double = sqrt(x * x + y * y) - 0.00002 * sin(y * PI * 3000.0 / 180.0)
        val theta: Double = atan2(y, x) - 0.000003 * cos(x * PI * 3000.0 / 180.0)
        val gcjLng: Double = z * cos(theta)
        val gcjLat: Double = z * sin(theta)
        // Coordinate takes latitude first, so the values are passed as (gcjLat, gcjLng), not in
        // the x, y order used above.
        return Coordinate(gcjLat, gcjLng)
    }


}
