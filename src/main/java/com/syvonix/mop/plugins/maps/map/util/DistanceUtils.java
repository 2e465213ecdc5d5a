/*
 * Computes the great-circle distance between two coordinates. Degrees become radians, the
 * haversine helpers turn them into a central angle, and that angle times the earth's mean radius
 * gives the distance.
 */
package com.syvonix.mop.plugins.maps.map.util;

import com.syvonix.mop.plugins.maps.map.model.LatLng;

public class DistanceUtils {
  private static double centralAngle(
      double latitudeA, double longitudeA, double latitudeB, double longitudeB) {
    double h = Haversine.haversineSum(latitudeA, latitudeB, longitudeA - longitudeB);
    return Haversine.inverseHaversine(h);
  }

  public static double distanceBetween(LatLng latLng1, LatLng latLng2) {
    // The mean earth radius in metres, so the result is in metres.
    final double EARTH_RADIUS = 6371009;

    return centralAngle(latLng1, latLng2) * EARTH_RADIUS;
  }

  static double centralAngle(LatLng latLngA, LatLng latLngB) {
    return centralAngle(
        Math.toRadians(latLngA.getLatitude()),
        Math.toRadians(latLngA.getLongitude()),
        Math.toRadians(latLngB.getLatitude()),
        Math.toRadians(latLngB.getLongitude()));
  }
}
