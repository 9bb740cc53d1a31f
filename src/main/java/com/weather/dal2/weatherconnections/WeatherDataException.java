/*
 * Wraps a load failure and records whether stale disk-cache data was already posted before the
 * failure surfaced.
 */
package com.weather.dal2.weatherconnections;

final class WeatherDataException extends Exception {
    final boolean wasStaleDataPosted;

    WeatherDataException(final boolean wasStaleDataPosted, final Exception e) {
        super(e);
        this.wasStaleDataPosted = wasStaleDataPosted;
    }
}
