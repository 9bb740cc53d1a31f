package com.weather.alps.locations;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.ActiveLocation;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.LocationChange;
import com.weather.dal2.locations.RecentLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.enums.AlertType;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's view of the user's locations: which one is current (a chosen one, or the follow-me
 * location, which then follows the device), over the favourites, recents and follow-me location of
 * the data layer. A change of the current location is stored and posted as a
 * {@link CurrentLocationChange}. Register it on the bus so that it hears of follow-me changes.
 */
public final class LocationManager {

    private static final String TAG = "LocationManager";
    private static final LocationManager INSTANCE = new LocationManager();

    enum Keys {
        CURRENT_LOCATION, FOLLOW_ME_AS_CURRENT
    }

    private final Prefs<Keys> prefs = new Prefs<>("CURRENT_LOCATION_PREFS");
    private final Gson gson = new Gson();
    @Nullable
    private SavedLocation currentLocation;
    private boolean followMeAsCurrent;

    private LocationManager() {
    }

    public static LocationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Restores the current location stored last; the follow-me location when that was current.
     */
    public void setCurrentLocation() {
        final SavedLocation stored = gson.fromJson(prefs.getString(Keys.CURRENT_LOCATION, null), SavedLocation.class);
        synchronized (this) {
            followMeAsCurrent = prefs.getBoolean(Keys.FOLLOW_ME_AS_CURRENT, false);
            final SavedLocation followMe = FollowMe.getInstance().getLocation();
            currentLocation = followMeAsCurrent && followMe != null ? followMe : stored;
            ActiveLocation.getInstance().setLocation(currentLocation);
        }
        LogUtils.d(TAG, LoggingMetaTags.TWC_GENERAL, "setCurrentLocation: restored %s, followMe=%s", currentLocation, followMeAsCurrent);
    }

    /**
     * Makes location current; it stops following the device.
     */
    public void setCurrentLocation(final SavedLocation location, final String reason) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_GENERAL, "setCurrentLocation: %s, reason=%s", location, reason);
        change(location, false);
    }

    /**
     * Makes the follow-me location current, now if it is known, else as soon as it is found.
     */
    public void setFollowMeAsCurrent(final String reason) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_GENERAL, "setFollowMeAsCurrent: reason=%s", reason);
        final SavedLocation followMe = FollowMe.getInstance().getLocation();
        if (followMe == null) {
            synchronized (this) {
                followMeAsCurrent = true;
            }
            prefs.edit().putBoolean(Keys.FOLLOW_ME_AS_CURRENT, true).apply();
        } else {
            change(followMe, true);
        }
    }

    /**
     * A new follow-me location becomes current while the follow-me location is current.
     */
    @Subscribe
    public void onLocationChange(final LocationChange locationChange) {
        final SavedLocation followMe = locationChange.getSnapshot().getFollowMeLocation();
        final boolean follow;
        synchronized (this) {
            follow = followMeAsCurrent && followMe != null && !followMe.equals(currentLocation);
        }
        if (follow) {
            change(followMe, true);
        }
    }

    private void change(final SavedLocation location, final boolean followMe) {
        synchronized (this) {
            currentLocation = location;
            followMeAsCurrent = followMe;
            ActiveLocation.getInstance().setLocation(location);
        }
        prefs.edit().putString(Keys.CURRENT_LOCATION, gson.toJson(location)).putBoolean(Keys.FOLLOW_ME_AS_CURRENT, followMe).apply();
        DataAccessLayer.BUS.post(new CurrentLocationChange(location));
    }

    public synchronized boolean isFollowMeAsCurrent() {
        return followMeAsCurrent;
    }

    public synchronized boolean hasLocation() {
        return currentLocation != null;
    }

    @Nullable
    public synchronized SavedLocation getCurrentLocation() {
        return currentLocation;
    }

    @Nullable
    public SavedLocation getFollowMeLocation() {
        return FollowMe.getInstance().getLocation();
    }

    /**
     * @return the follow-me location (if any) and then the favourites, in their order
     */
    public List<SavedLocation> getFollowMeAndFixedLocations() {
        final List<SavedLocation> locations = new ArrayList<>();
        final SavedLocation followMe = getFollowMeLocation();
        if (followMe != null) {
            locations.add(followMe);
        }
        locations.addAll(FixedLocations.getInstance().viewLocations());
        return locations;
    }

    /**
     * @return the saved locations that have the ongoing temperature alert on
     */
    public List<SavedLocation> getOngoingTempLocations() {
        final List<SavedLocation> locations = new ArrayList<>();
        for (final SavedLocation location : getFollowMeAndFixedLocations()) {
            if (location.hasAlert(AlertType.TEMPERATURE)) {
                locations.add(location);
            }
        }
        return locations;
    }

    /**
     * Makes current the saved location a widget shows, found by its point (its latLong); the
     * follow-me location stays following the device.
     */
    public void setToWidgetLocation(final String locationKey) {
        final SavedLocation followMe = getFollowMeLocation();
        if (followMe != null && followMe.getLatLong().equals(locationKey)) {
            setFollowMeAsCurrent("setToWidgetLocation");
            return;
        }
        for (final SavedLocation location : FixedLocations.getInstance().viewLocations()) {
            if (location.getLatLong().equals(locationKey)) {
                setCurrentLocation(location, "setToWidgetLocation");
                return;
            }
        }
        LogUtils.w(TAG, LoggingMetaTags.TWC_GENERAL, "setToWidgetLocation: no saved location at %s", locationKey);
    }

    /**
     * Removes a favourite; it becomes the newest recent.
     */
    public void removeLocation(final SavedLocation location) {
        FixedLocations.getInstance().removeLocation(location);
        RecentLocations.getInstance().addRecentLocation(location);
    }

    /**
     * Turns every favourite into a recent, keeping their order (the first favourite ends up first).
     *
     * @return how many favourites there were
     */
    public int convertAllFixedLocationsToRecents() {
        final List<SavedLocation> favorites = FixedLocations.getInstance().viewLocations();
        for (int i = favorites.size() - 1; i >= 0; i--) {
            removeLocation(favorites.get(i));
        }
        return favorites.size();
    }
}
