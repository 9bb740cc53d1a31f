/*
 * Immutable snapshot of a user profile: preferences, locations, endpoints, services, consents, a
 * user id and nested settings maps. The public no-argument constructor leaves every field null, so
 * the getters return an empty list for a null array and an empty string for a null user id.
 * withReplacedLocations builds a copy that shares every other field. getLocationService finds a
 * saved location's service for a product by the lat,lng id that getLocationId derives.
 */
package com.weather.alps.ups.dsx;

import android.support.annotation.Nullable;

import com.weather.alps.push.ProductType;
import com.weather.android.profilekit.consent.api.ConsentApiAdapter;
import com.weather.dal2.locations.SavedLocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UpsProfile {

    private final UpsPreferences preferences;

    private final UpsLocation[] locations;

    private final UpsEndPoint[] endpoints;

    private final UpsService[] services;

    private final ConsentApiAdapter[] consents;

    private final String userId;

    private final Map<String, Map<String, Object>> settings;

    public UpsProfile() {
        this.preferences = null;
        this.locations = null;
        this.endpoints = null;
        this.services = null;
        this.consents = null;
        this.userId = null;
        this.settings = null;
    }

    private UpsProfile(final UpsPreferences preferences, final UpsLocation[] locations, final UpsEndPoint[] endpoints, final UpsService[] services, final ConsentApiAdapter[] consents, final String userId, final Map<String, Map<String, Object>> settings) {
        this.preferences = preferences;
        this.locations = locations;
        this.endpoints = endpoints;
        this.services = services;
        this.consents = consents;
        this.userId = userId;
        this.settings = settings;
    }

    public UpsProfile withReplacedLocations(final List<UpsLocation> newLocations) {
        // The other arrays and the settings map are the same references as in this profile, not
        // copies. A null list throws NullPointerException.
        return new UpsProfile(this.preferences, newLocations.toArray(new UpsLocation[newLocations.size()]), this.endpoints, this.services, this.consents, this.userId, this.settings);
    }

    public List<UpsLocation> getLocations() {
        // Arrays.asList wraps the stored array, so the list has a fixed size and setting an
        // element writes into this profile's array.
        return this.locations == null ? Collections.<UpsLocation>emptyList() : Arrays.asList(this.locations);
    }

    public List<ConsentApiAdapter> getConsents() {
        return this.consents == null ? Collections.<ConsentApiAdapter>emptyList() : Arrays.asList(this.consents);
    }

    public String getUserId() {
        return this.userId == null ? "" : this.userId;
    }

    public List<UpsService> getServices() {
        return this.services == null ? Collections.<UpsService>emptyList() : Arrays.asList(this.services);
    }

    /**
     * @return the service sending the product's alerts for the location, or null if there is none
     */
    @Nullable
    public UpsService getLocationService(final SavedLocation location, final ProductType productType) {
        final String locationId = getLocationId(location);
        // Returns the first match in array order, so a later service for the same location and
        // product is never returned.
        for (final UpsService service : getServices()) {
            if (service.isFor(locationId, productType.getProductName())) {
                return service;
            }
        }
        return null;
    }

    /**
     * @return the place id the profile's services name the location by: its "lat,lng"
     */
    public String getLocationId(final SavedLocation location) {
        return location.getLatLong();
    }

    /**
     * @return true if one of the profile's endpoints sends to the push token
     */
    public boolean deviceIdRegistered(final String pushToken) {
        // A null endpoint array, as left by the no-argument constructor, means no token is
        // registered.
        if (this.endpoints != null) {
            for (final UpsEndPoint endpoint : this.endpoints) {
                if (endpoint.hasToken(pushToken)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Profile{\npreferences=" + this.preferences +
                ",\nlocations=" + Arrays.toString(this.locations) +
                ",\nendpoints=" + Arrays.toString(this.endpoints) +
                ",\nservices=" + Arrays.toString(this.services) +
                ",\nsettings=" + (this.settings == null ? "" : Arrays.toString(this.settings.values().toArray())) +
                ",\nconsents=" + Arrays.toString(this.consents) +
                ",\nuserId=" + this.userId + '}';
    }
}
