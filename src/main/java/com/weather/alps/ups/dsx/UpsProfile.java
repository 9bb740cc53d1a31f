package com.weather.alps.ups.dsx;

import com.weather.android.profilekit.consent.api.ConsentApiAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Immutable in its references: withReplacedLocations returns a new profile. Arrays, map and other
 * fields are shared between the copies, not copied.
 */
public class UpsProfile {

    private final UpsPreferences preferences;

    private final UpsLocation[] locations;

    private final UpsEndPoint[] endpoints;

    private final UpsService[] services;

    private final ConsentApiAdapter[] consents;

    private final String userId;

    private final Map<String, Map<String, Object>> settings;

    /**
     * Every field is null. The getters turn null lists into empty lists and a null userId into "".
     */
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
        // Throws if newLocations is null. The list is copied into a new array, so later changes to
        // the list do not reach the profile.
        return new UpsProfile(this.preferences, newLocations.toArray(new UpsLocation[newLocations.size()]), this.endpoints, this.services, this.consents, this.userId, this.settings);
    }

    public List<UpsLocation> getLocations() {
        // Arrays.asList returns a fixed-size view of the stored array. set() writes through to
        // this profile, and add or remove throws.
        return this.locations == null ? Collections.<UpsLocation>emptyList() : Arrays.asList(this.locations);
    }

    public List<ConsentApiAdapter> getConsents() {
        return this.consents == null ? Collections.<ConsentApiAdapter>emptyList() : Arrays.asList(this.consents);
    }

    public String getUserId() {
        return this.userId == null ? "" : this.userId;
    }

    @Override
    public String toString() {
        // Settings print only their values, without keys, and print empty when null.
        return "Profile{\npreferences=" + this.preferences +
                ",\nlocations=" + Arrays.toString(this.locations) +
                ",\nendpoints=" + Arrays.toString(this.endpoints) +
                ",\nservices=" + Arrays.toString(this.services) +
                ",\nsettings=" + (this.settings == null ? "" : Arrays.toString(this.settings.values().toArray())) +
                ",\nconsents=" + Arrays.toString(this.consents) +
                ",\nuserId=" + this.userId + '}';
    }
}
