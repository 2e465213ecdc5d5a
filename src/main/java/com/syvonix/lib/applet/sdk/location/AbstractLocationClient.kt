/*
 * Base for location clients that hold the request options and the callback and convert fixes
 * between coordinate systems. Every conversion goes through GCJ-02 as the middle system, with one
 * step in and one step out. The conversion helpers are pure functions of a Coordinate with no
 * shared state.
 */
package com.syvonix.lib.applet.sdk.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A location client for one update or for continuous ones, in the background or not, at high accuracy
 * or not, whose fixes are converted to [coordType] (kept as given when null).
 */
abstract class AbstractLocationClient(
    protected val singleUpdate: Boolean,
    protected val allowBackground: Boolean,
    protected val highAccuracy: Boolean,
    protected val coordType: CoordType?,
    protected val callback: LocationCallback
) : ILocationClient {

    /**
     * Forwards to the callback so that subclasses report the start the same way.
     */
    protected fun onStartLocation() = callback.onStartLocation()

    /**
     * Does nothing by default; a subclass that holds a running service overrides it.
     */
    override fun stopLocation() {}

    /**
     * destroy only calls stopLocation, so overriding stopLocation also covers destroy.
     */
    override fun destroy() = stopLocation()

    /** c, given in from, in to. */
    protected fun convertCoordinate(c: Coordinate, from: CoordType, to: CoordType): Coordinate {
        // When the systems are the same, c is returned as it is, with no round trip through
        // GCJ-02.
        if (from == to) return c
        // First step: bring c into GCJ-02.
        val gcj = when (from) {
            CoordType.WGS84 -> wgs84ToGcj02(c)
            CoordType.BD09LL -> bd09ToGcj02(c)
            CoordType.GCJ02 -> c
        }
        // Second step: take the GCJ-02 point into the target; BD09LL to WGS84, for example, runs
        // bd09ToGcj02 and then gcj02ToWgs84.
        return when (to) {
            CoordType.WGS84 -> gcj02ToWgs84(gcj)
            CoordType.BD09LL -> gcj02ToBd09(gcj)
            CoordType.GCJ02 -> gcj
        }
    }

    /**
     * Stateless helpers shared by every client.
     */
    private companion object {
        /** Krasovsky 1940, as GCJ-02 takes it. */
        const val A = 6378245.0
        /**
         * Used with A to work out the radii of curvature in wgs84ToGcj02.
         */
        const val EE = 0.00669342162296594323
        /**
         * The frequency of the small sine and cosine corrections in both BD-09 conversions.
         */
        const val X_PI = PI * 3000.0 / 180.0

        /** GCJ-02 shifts points in China only. */
        fun outOfChina(c: Coordinate) = c.longitude < 72.004 || c.longitude > 137.8347 || c.latitude < 0.8293 || c.latitude > 55.8271

        /**
         * A point outside the box that outOfChina checks comes back unchanged; longitude 2.35, for
         * example, is below 72.004.
         */
        fun wgs84ToGcj02(c: Coordinate): Coordinate {
            if (outOfChina(c)) return c
            // The polynomial terms use offsets from these fixed degrees, longitude as x and
            // latitude as y.
            val x = c.longitude - 105.0
            val y = c.latitude - 35.0
            // This term is shared by the latitude and longitude shifts.
            val wave = 20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)
            // The shift comes out in metres, because the divisors below turn metres into degrees.
            val dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + (wave +
                20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI) + 160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
            val dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + (wave +
                20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI) + 150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
            val radLat = c.latitude / 180.0 * PI
            // With EE this gives the radii of curvature at this latitude: the meridian radius
            // divides dLat, and the prime-vertical radius times cos(latitude) divides dLng.
            val magic = 1 - EE * sin(radLat) * sin(radLat)
            return Coordinate(
                c.latitude + dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrt(magic)) * PI),
                c.longitude + dLng * 180.0 / (A / sqrt(magic) * cos(radLat) * PI)
            )
        }

        /** The shift at c taken back: right to about a metre. */
        fun gcj02ToWgs84(c: Coordinate): Coordinate {
            // The forward shift is evaluated at the GCJ point itself and then subtracted, in a
            // single step with no iteration.
            val shifted = wgs84ToGcj02(c)
            // Outside China the forward step returns c, so 2c − c gives c back unchanged.
            return Coordinate(2 * c.latitude - shifted.latitude, 2 * c.longitude - shifted.longitude)
        }

        fun gcj02ToBd09(c: Coordinate): Coordinate {
            // Treats longitude as x and latitude as y, and adds a small tweak to the radius.
            val z = sqrt(c.longitude * c.longitude + c.latitude * c.latitude) + 0.00002 * sin(c.latitude * X_PI)
            val theta = atan2(c.latitude, c.longitude) + 0.000003 * cos(c.longitude * X_PI)
            // Coordinate takes latitude first, so the sine part plus 0.006 is latitude and the
            // cosine part plus 0.0065 is longitude.
            return Coordinate(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
        }

        /**
         * Reverses gcj02ToBd09: it removes the offsets first, then applies the radius and angle
         * tweaks with the opposite sign.
         */
        fun bd09ToGcj02(c: Coordinate): Coordinate {
            val x = c.longitude - 0.0065
            val y = c.latitude - 0.006
            val z = sqrt(x * x + y * y) - 0.00002 * sin(y * X_PI)
            val theta = atan2(y, x) - 0.000003 * cos(x * X_PI)
            return Coordinate(z * sin(theta), z * cos(theta))
        }
    }
}
