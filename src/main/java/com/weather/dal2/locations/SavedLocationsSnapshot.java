/*
 * Captures the follow-me location and a copy of the favourites once, at construction, so readers
 * see one fixed view.
 */
package com.weather.dal2.locations;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * The saved locations as they are when it is made.
 */
public final class SavedLocationsSnapshot {

    @Nullable
    private final SavedLocation followMeLocation = FollowMe.getInstance().getLocation();
    /**
     * viewLocations returns a copy, so later edits to the favourites do not reach this list.
     */
    private final List<SavedLocation> fixedLocations = FixedLocations.getInstance().viewLocations();

    @Nullable
    public SavedLocation getFollowMeLocation() {
        return followMeLocation;
    }

    public List<SavedLocation> getFixedLocations() {
        return fixedLocations;
    }

    @Override
    public String toString() {
        return "SavedLocationsSnapshot{followMe=" + followMeLocation + ", fixed=" + fixedLocations + '}';
    }
}
