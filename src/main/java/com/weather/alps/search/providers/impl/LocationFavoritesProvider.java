/*
 * Backs the favorites and recents lists with saved locations, reading and writing favorites
 * through the FixedLocations singleton and recents through the RecentLocations singleton.
 * LocationManager handles favorite removal and supplies the current location. Each read builds a
 * fresh list that wraps every SavedLocation in a LocationSearchItem, so adding to or removing from
 * the returned list leaves the stored lists unchanged. The class keeps no state of its own.
 */
package com.weather.alps.search.providers.impl;

import android.content.Context;

import com.weather.alps.locations.LocationManager;
import com.weather.alps.search.model.LocationSearchItem;
import com.weather.alps.search.providers.FavoritesProvider;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.RecentLocations;
import com.weather.dal2.locations.SavedLocation;

import java.util.ArrayList;
import java.util.List;

public final class LocationFavoritesProvider implements FavoritesProvider<LocationSearchItem> {

    @Override
    public List<LocationSearchItem> getRecents() {
        List<SavedLocation> recentLocations = RecentLocations.getInstance().getRecentLocations();
        List<LocationSearchItem> searchItems = new ArrayList<LocationSearchItem>();
        for (SavedLocation location : recentLocations) {
            searchItems.add(new LocationSearchItem(location));
        }

        return searchItems;
    }

    @Override
    public List<LocationSearchItem> getFavorites() {
        List<SavedLocation> savedLocations = FixedLocations.getInstance().viewLocations();
        List<LocationSearchItem> searchItems = new ArrayList<LocationSearchItem>();
        for (SavedLocation location : savedLocations) {
            searchItems.add(new LocationSearchItem(location));
        }

        return searchItems;
    }

    @Override
    public void addRecent(LocationSearchItem searchItem) {
        SavedLocation savedLocation = searchItem.getLocation();

        // A location already saved as a favorite is not also recorded as a recent, so this method
        // never puts one location in both lists.
        if (!FixedLocations.getInstance().isFixedLocation(savedLocation)) {
            RecentLocations.getInstance().addRecentLocation(savedLocation);
        }
    }

    @Override
    public void addFavorite(LocationSearchItem searchItem) {
        FixedLocations.getInstance().addLocation(searchItem.getLocation());
    }

    @Override
    public void removeRecent(LocationSearchItem searchItem) {
        RecentLocations.getInstance().removeRecentLocation(searchItem.getLocation());
    }

    @Override
    public void removeFavorite(Context context, LocationSearchItem searchItem) {
        LocationManager.getInstance().removeLocation(searchItem.getLocation());
    }

    @Override
    public boolean isFavorite(LocationSearchItem searchItem) {
        SavedLocation savedLocation = searchItem.getLocation();

        return FixedLocations.getInstance().isFixedLocation(savedLocation);
    }

    @Override
    public boolean isRecent(LocationSearchItem searchItem) {
        SavedLocation savedLocation = searchItem.getLocation();
        return RecentLocations.getInstance().isRecent(savedLocation);
    }

    @Override
    public void moveFavorite(int from, int to) {
        // Equal indices are skipped, so moving an item onto its own position makes no call to the
        // store.
        if (from != to) {
            FixedLocations.getInstance().moveWithinList(from, to);
        }
    }

    @Override
    public boolean isFavoritesFull() {
        // Full at ten favorites or more: with 10 saved this returns true, and with 9 it returns
        // false.
        return FixedLocations.getInstance().size() >= 10;
    }

    @Override
    public void clearRecents() {
        RecentLocations.getInstance().clear();
    }

    @Override
    public boolean canDeleteRecent(LocationSearchItem item) {
        SavedLocation savedLocation = item.getLocation();
        SavedLocation currentLocation = LocationManager.getInstance().getCurrentLocation();
        // Deletable only when the item is in the recents list and is not equal to
        // LocationManager's current location, so the current location cannot be removed from
        // recents through this check.
        return RecentLocations.getInstance().isRecent(savedLocation) && !savedLocation.equals(currentLocation);
    }
}
