package com.weather.dal2.locations;

import android.support.annotation.Nullable;

/**
 * The location the user is looking at.
 */
public final class ActiveLocation {

    private static final ActiveLocation INSTANCE = new ActiveLocation();

    @Nullable
    private volatile SavedLocation location;

    private ActiveLocation() {
    }

    public static ActiveLocation getInstance() {
        return INSTANCE;
    }

    public void setLocation(@Nullable final SavedLocation location) {
        this.location = location;
    }

    /**
     * @return the active location's place in the navigation list (the follow-me location first, then
     * the favourites), or null when there is none or it is not in the list
     */
    @Nullable
    public Integer getNavigationIndex() {
        final SavedLocation active = location;
        if (active == null) {
            return null;
        }
        final SavedLocationsSnapshot snapshot = new SavedLocationsSnapshot();
        final SavedLocation followMe = snapshot.getFollowMeLocation();
        if (followMe != null && followMe.equals(active)) {
            return 0;
        }
        final int index = snapshot.getFixedLocations().indexOf(active);
        return index < 0 ? null : index + (followMe == null ? 0 : 1);
    }
}
