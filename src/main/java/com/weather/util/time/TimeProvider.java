package com.weather.util.time;

/**
 * The wall clock, replaceable in tests.
 */
public interface TimeProvider {
    /** @return milliseconds since the epoch */
    long currentTimeMillis();
}
