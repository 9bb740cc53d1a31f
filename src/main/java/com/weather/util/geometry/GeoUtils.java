package com.weather.util.geometry;

/**
 * Distances on the earth.
 */
public final class GeoUtils {
    /** The earth's mean radius. */
    private static final double EARTH_RADIUS_KM = 6371.0;

    private GeoUtils() {
    }

    /** @return the great-circle distance between the points in kilometres (haversine formula) */
    public static double distance(LatLng from, LatLng to) {
        final double dLat = Math.toRadians(to.latitude - from.latitude);
        final double dLng = Math.toRadians(to.longitude - from.longitude);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
