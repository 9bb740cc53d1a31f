package com.weather.dal2.locations;

import android.support.annotation.Nullable;

import com.weather.util.enums.AlertType;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A place the user keeps (favourite, recent, follow-me or widget), with the alerts enabled for it.
 * Two locations are equal when their points are equal to two decimals (about a kilometre).
 */
public final class SavedLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private double lat;
    private double lng;
    private String city;
    private String state;
    private String country;
    private String countryCode;
    private String zipCode;
    private String displayName;
    private String ianaTimezone;
    private Set<AlertType> alerts = new HashSet<>();

    /** For Gson. */
    private SavedLocation() {
    }

    public SavedLocation(final double lat, final double lng, @Nullable final String city, @Nullable final String state,
                         @Nullable final String country, @Nullable final String countryCode, @Nullable final String zipCode,
                         @Nullable final String displayName, @Nullable final String ianaTimezone) {
        this.lat = lat;
        this.lng = lng;
        this.city = city;
        this.state = state;
        this.country = country;
        this.countryCode = countryCode;
        this.zipCode = zipCode;
        this.displayName = displayName;
        this.ianaTimezone = ianaTimezone;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * @return the point as "lat,lng" with two decimals, as the weather data is keyed
     */
    public String getLatLong() {
        return LocationUtils.formatLatLong(lat, lng, 2);
    }

    @Nullable
    public String getCity() {
        return city;
    }

    @Nullable
    public String getState() {
        return state;
    }

    @Nullable
    public String getZipCode() {
        return zipCode;
    }

    @Nullable
    public String getIanaTimezone() {
        return ianaTimezone;
    }

    /**
     * @return the full name, e.g. "Atlanta, Georgia, United States"; the city and state when there is none
     */
    public String getDisplayName() {
        return displayName == null || displayName.isEmpty() ? getActiveAndFollowMeName() : displayName;
    }

    /**
     * @return the short name shown for the active and the follow-me location, e.g. "Atlanta, GA"
     */
    public String getActiveAndFollowMeName() {
        if (city == null || city.isEmpty()) {
            return getLatLong();
        }
        return state == null || state.isEmpty() ? city : city + ", " + state;
    }

    /**
     * @return the name shown on a widget: the city
     */
    public String getWidgetName() {
        return city == null || city.isEmpty() ? getActiveAndFollowMeName() : city;
    }

    /**
     * @return the ids of the widgets showing this location; empty for none
     */
    public Collection<Integer> getWidgetIds() {
        return WidgetLocations.getInstance().getWidgetIds(this);
    }

    /**
     * @return the location's offset from GMT now, in whole hours (the device's when the time zone is unknown)
     */
    public int getGmtDiff() {
        final TimeZone timeZone = ianaTimezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(ianaTimezone);
        return (int) TimeUnit.MILLISECONDS.toHours(timeZone.getOffset(System.currentTimeMillis()));
    }

    public boolean hasAlert(final AlertType alertType) {
        return alerts.contains(alertType);
    }

    void setAlert(final AlertType alertType, final boolean enabled) {
        if (enabled) {
            alerts.add(alertType);
        } else {
            alerts.remove(alertType);
        }
    }

    void setAlerts(final Collection<AlertType> alertTypes) {
        alerts = new HashSet<>(alertTypes);
    }

    Set<AlertType> getAlerts() {
        return alerts;
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof SavedLocation && getLatLong().equals(((SavedLocation) o).getLatLong()));
    }

    @Override
    public int hashCode() {
        return getLatLong().hashCode();
    }

    @Override
    public String toString() {
        return "SavedLocation{" + getLatLong() + ' ' + getDisplayName() + ", alerts=" + alerts + '}';
    }
}
