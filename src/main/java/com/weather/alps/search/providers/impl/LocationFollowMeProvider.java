/*
 * Wraps the follow-me location from an injected LocationManager in a search item, passing true as
 * the second constructor argument, or returns null when there is none.
 */
package com.weather.alps.search.providers.impl;

import com.weather.alps.locations.LocationManager;
import com.weather.alps.search.model.LocationSearchItem;
import com.weather.alps.search.providers.FollowMeProvider;
import com.weather.dal2.locations.SavedLocation;

public final class LocationFollowMeProvider implements FollowMeProvider<LocationSearchItem> {

    private final LocationManager locationManager;

    public LocationFollowMeProvider(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    @Override
    public LocationSearchItem getFollowMeLocation() {
        SavedLocation followMeLocation = locationManager.getFollowMeLocation();

        // Callers must handle null when LocationManager has no follow-me location.
        if (followMeLocation == null) {
            return null;
        }

        return new LocationSearchItem(followMeLocation, true);
    }
}
