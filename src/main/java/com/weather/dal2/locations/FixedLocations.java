package com.weather.dal2.locations;

import com.weather.dal2.DataAccessLayer;
import com.weather.util.enums.AlertType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * The user's favourite locations, in the user's order. Each change is stored and posted as a
 * {@link LocationChange}.
 */
public final class FixedLocations {

    private static final FixedLocations INSTANCE = new FixedLocations();

    private final List<SavedLocation> locations = new ArrayList<>();

    private FixedLocations() {
        final List<SavedLocation> stored = LocationPrefs.read(LocationPrefs.Keys.FIXED_LOCATIONS, LocationPrefs.LOCATION_LIST);
        if (stored != null) {
            locations.addAll(stored);
        }
    }

    public static FixedLocations getInstance() {
        return INSTANCE;
    }

    /**
     * @return a copy of the favourites
     */
    public synchronized List<SavedLocation> viewLocations() {
        return new ArrayList<>(locations);
    }

    public synchronized int size() {
        return locations.size();
    }

    public synchronized boolean isFixedLocation(final SavedLocation location) {
        return locations.contains(location);
    }

    /**
     * Adds the location at the end, unless it is already there.
     */
    public void addLocation(final SavedLocation location) {
        synchronized (this) {
            if (locations.contains(location)) {
                return;
            }
            locations.add(location);
        }
        changed();
    }

    public void removeLocation(final SavedLocation location) {
        synchronized (this) {
            if (!locations.remove(location)) {
                return;
            }
        }
        changed();
    }

    /**
     * Moves the favourite at position from to position to.
     */
    public void moveWithinList(final int from, final int to) {
        synchronized (this) {
            locations.add(to, locations.remove(from));
        }
        changed();
    }

    public void enableAlert(final SavedLocation location, final AlertType alertType) {
        synchronized (this) {
            final int index = locations.indexOf(location);
            if (index < 0) {
                return;
            }
            locations.get(index).setAlert(alertType, true);
        }
        changed();
    }

    /**
     * Posts a change only when a location had the alert: listeners that clear alerts on a change
     * would otherwise be called back for ever.
     */
    public void disableAlertForAllLocations(final AlertType alertType) {
        boolean disabled = false;
        synchronized (this) {
            for (final SavedLocation location : locations) {
                disabled |= location.hasAlert(alertType);
                location.setAlert(alertType, false);
            }
        }
        if (disabled) {
            changed();
        }
    }

    public void enableAlertsForAllLocations(final Collection<AlertType> alertTypes) {
        synchronized (this) {
            for (final SavedLocation location : locations) {
                for (final AlertType alertType : alertTypes) {
                    location.setAlert(alertType, true);
                }
            }
        }
        changed();
    }

    private void changed() {
        synchronized (this) {
            LocationPrefs.write(LocationPrefs.Keys.FIXED_LOCATIONS, viewLocations());
        }
        DataAccessLayer.BUS.post(new LocationChange(EnumSet.noneOf(LocationChange.Flags.class)));
    }
}
