package com.weather.alps.locations;

import com.weather.dal2.locations.SavedLocation;

/**
 * Posted on the bus when the location the user looks at changes.
 */
public final class CurrentLocationChange {

    private final SavedLocation location;

    CurrentLocationChange(final SavedLocation location) {
        this.location = location;
    }

    public SavedLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "CurrentLocationChange{" + location + '}';
    }
}
