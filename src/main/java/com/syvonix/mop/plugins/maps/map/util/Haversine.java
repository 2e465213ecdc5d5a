/*
 * Haversine helpers working in radians: haversine(θ) is sin²(θ/2), haversineSum combines two
 * latitudes and a longitude difference, and inverseHaversine turns that sum back into a central
 * angle.
 */
package com.syvonix.mop.plugins.maps.map.util;

class Haversine {
  static double inverseHaversine(double h) {
    return 2D * Math.asin(Math.sqrt(h));
  }

  static double haversine(double theta) {
    double sin = Math.sin(0.5D * theta);
    return sin * sin;
  }

  static double haversineSum(double latitudeA, double latitudeB, double deltaLongitude) {
    return haversine(latitudeA - latitudeB) + haversine(deltaLongitude) * Math.cos(latitudeA)
        * Math.cos(latitudeB);
  }
}
