package com.weather.dal2.locations;

import java.util.Locale;

public final class LocationUtils {

    private LocationUtils() {
    }

    /**
     * For example (33.7490, -84.3880, 2) gives "33.75,-84.39": a point as decimal text, no space.
     */
    public static String formatLatLong(final double lat, final double lng, final int decimals) {
        return String.format(Locale.US, "%." + decimals + "f,%." + decimals + "f", lat, lng);
    }
}
