/*
 * Maps each home-screen widget id to what it shows, saving the whole Stored object as json after
 * every change. Each add keeps an id in only one of two places, by removing it from the other
 * first: fixed holds the widget's own location, and followMe resolves to whatever FollowMe
 * currently holds.
 */
package com.weather.dal2.locations;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The location each home-screen widget shows: a fixed one, or the follow-me location.
 */
public final class WidgetLocations {

    private static final WidgetLocations INSTANCE = new WidgetLocations();

    /** What is stored as json. */
    private static final class Stored {
        final Map<Integer, SavedLocation> fixed = new HashMap<>();
        final Set<Integer> followMe = new HashSet<>();
    }

    private final Stored stored;

    private WidgetLocations() {
        // Read once at construction; with nothing stored yet, an empty Stored is used.
        final Stored read = LocationPrefs.read(LocationPrefs.Keys.WIDGET_LOCATIONS, Stored.class);
        stored = read == null ? new Stored() : read;
    }

    public static WidgetLocations getInstance() {
        return INSTANCE;
    }

    @Nullable
    public synchronized SavedLocation getLocation(final int widgetId) {
        // Gives null for an unknown id, and for a follow-me widget while FollowMe has no location.
        return stored.followMe.contains(widgetId) ? FollowMe.getInstance().getLocation() : stored.fixed.get(widgetId);
    }

    public synchronized boolean isFollowMeWidget(final int widgetId) {
        return stored.followMe.contains(widgetId);
    }

    public synchronized void addLocation(final SavedLocation location, final int widgetId) {
        stored.followMe.remove(widgetId);
        stored.fixed.put(widgetId, location);
        save();
    }

    synchronized void addFollowMeWidget(final int widgetId) {
        stored.fixed.remove(widgetId);
        stored.followMe.add(widgetId);
        save();
    }

    public synchronized void removeLocation(final int widgetId) {
        stored.fixed.remove(widgetId);
        stored.followMe.remove(widgetId);
        save();
    }

    /**
     * @return the ids of the widgets showing location
     */
    synchronized Collection<Integer> getWidgetIds(final SavedLocation location) {
        final List<Integer> ids = new ArrayList<>();
        for (final Map.Entry<Integer, SavedLocation> entry : stored.fixed.entrySet()) {
            // Matching goes by SavedLocation.equals, so a separate object at the same two-decimal
            // point counts.
            if (entry.getValue().equals(location)) {
                ids.add(entry.getKey());
            }
        }
        // Follow-me widgets count only when location equals the current follow-me location; equals
        // gives false when that is null.
        if (location.equals(FollowMe.getInstance().getLocation())) {
            ids.addAll(stored.followMe);
        }
        return ids;
    }

    private void save() {
        LocationPrefs.write(LocationPrefs.Keys.WIDGET_LOCATIONS, stored);
    }
}
