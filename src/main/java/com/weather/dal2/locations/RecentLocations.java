package com.weather.dal2.locations;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations the user picked lately, newest first, at most ten; stored on each change.
 */
public final class RecentLocations {

    private static final int MAX_RECENTS = 10;
    private static final RecentLocations INSTANCE = new RecentLocations();

    private final List<SavedLocation> locations = new ArrayList<>();

    private RecentLocations() {
        final List<SavedLocation> stored = LocationPrefs.read(LocationPrefs.Keys.RECENT_LOCATIONS, LocationPrefs.LOCATION_LIST);
        if (stored != null) {
            locations.addAll(stored);
        }
    }

    public static RecentLocations getInstance() {
        return INSTANCE;
    }

    /**
     * @return a copy of the recents, newest first
     */
    public synchronized List<SavedLocation> getRecentLocations() {
        return new ArrayList<>(locations);
    }

    public synchronized boolean isRecent(final SavedLocation location) {
        return locations.contains(location);
    }

    /**
     * Puts the location first; the oldest drops out past ten.
     */
    public synchronized void addRecentLocation(final SavedLocation location) {
        locations.remove(location);
        locations.add(0, location);
        if (locations.size() > MAX_RECENTS) {
            locations.remove(MAX_RECENTS);
        }
        save();
    }

    public synchronized void removeRecentLocation(final SavedLocation location) {
        if (locations.remove(location)) {
            save();
        }
    }

    public synchronized void clear() {
        locations.clear();
        save();
    }

    private void save() {
        LocationPrefs.write(LocationPrefs.Keys.RECENT_LOCATIONS, locations);
    }
}
