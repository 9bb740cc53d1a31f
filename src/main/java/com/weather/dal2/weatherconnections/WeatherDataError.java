package com.weather.dal2.weatherconnections;

import com.weather.dal2.locations.SavedLocation;

/**
 * Posted on the bus when weather data for a location could not be got.
 */
public final class WeatherDataError {

    private final Throwable error;
    private final SavedLocation location;
    private final boolean wasStaleDataPosted;
    private final boolean wasManualRefresh;

    WeatherDataError(final Throwable error, final SavedLocation location, final boolean wasStaleDataPosted, final boolean wasManualRefresh) {
        this.error = error;
        this.location = location;
        this.wasStaleDataPosted = wasStaleDataPosted;
        this.wasManualRefresh = wasManualRefresh;
    }

    public Throwable getError() {
        return error;
    }

    public SavedLocation getLocation() {
        return location;
    }

    /**
     * @return true when older cached data for the location was posted instead
     */
    public boolean wasStaleDataPosted() {
        return wasStaleDataPosted;
    }

    public boolean wasManualRefresh() {
        return wasManualRefresh;
    }

    @Override
    public String toString() {
        return "WeatherDataError{location=" + location + ", stalePosted=" + wasStaleDataPosted
                + ", manual=" + wasManualRefresh + ", error=" + error + '}';
    }
}
