package com.weather.util.time;

/**
 * The time since boot, not counting deep sleep, replaceable in tests.
 */
public interface UptimeProvider {
    /** @return milliseconds since boot, as {@link android.os.SystemClock#uptimeMillis()} */
    long uptimeMillis();
}
