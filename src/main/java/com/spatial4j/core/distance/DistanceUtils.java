package com.spatial4j.core.distance;

/**
 * Utility methods for working with distances (for Geodetic shapes).
 */
public final class DistanceUtils {

  @Deprecated
  public static final double SIN_45_AS_RADS = Math.sin(Math.PI / 4.0);
  
  /**
   * Uses the law of cosines to calculate the distance in radians between two points.
   * This formula can be finicky with precision based on the cosine implementation - have a double check.
   */
  public static double distLawOfCosinesRAD(double lat1, double lon1, double lat2, double lon2) {
    // Identical points return 0 directly, without rounding in the trigonometry.
    if (lat1 == lat2 && lon1 == lon2) {
      return 0;
    }
    double lon = lon2 - lon1;
    // Inputs are in radians. cos(π/2 − lat) equals sin(lat), which gives the spherical law of
    // cosines.
    double coslat1 = Math.cos(Math.PI / 2 - lat1);
    double coslat2 = Math.cos(Math.PI / 2 - lat2);
    double singlat1 = Math.sin(Math.PI / 2 - lat1);
    double singlat2 = Math.sin(Math.PI / 2 - lat2);
    double a = coslat1 * coslat2;
    double b = singlat1 * singlat2 * Math.cos(lon);
    double cosDelta = a + b;
    // Rounding can push cosDelta just outside [-1, 1], where acos returns NaN, so it is clamped to
    // π or 0.
    if (cosDelta < -1) {
      return Math.PI;
    } else if (cosDelta >= 1) {
      return 0;
    }
    return Math.acos(cosDelta);
  }

  /**
   * Convert radians to a distance given a global radius
   */
  public static double radians2Dist(double radians, double radius) {
    // Example: 0.5 rad with radius 6371 km gives 3185.5 km. The units follow the radius.
    return radians * radius;
  }

}
