/*
 * Backs both clock interfaces with the real clocks through one shared instance: wall time comes
 * from System and time since boot from SystemClock.
 */
package com.weather.util.time;

import android.os.SystemClock;

/**
 * The system's clocks.
 */
public final class SystemTimeProvider implements TimeProvider, UptimeProvider {
    private static final SystemTimeProvider INSTANCE = new SystemTimeProvider();

    private SystemTimeProvider() {
    }

    public static SystemTimeProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }
}
