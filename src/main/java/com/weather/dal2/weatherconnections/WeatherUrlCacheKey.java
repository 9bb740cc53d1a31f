/*
 * Identifies one weather request by its fully built URL, for both the memory cache and the disk
 * cache. The URL is built once at construction from the location's coordinates and a unit type. A
 * filename-safe copy of it, with the matched characters removed, serves as the disk key and as the
 * only basis of equality, so forcedRefresh travels with the key but never separates two keys.
 */
package com.weather.dal2.weatherconnections;

import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.turbo.sun.WeatherDataUrls;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;

import java.util.regex.Pattern;

/**
 * Implements equals and hashCode so that it can be used to look up a cache entry.
 *
 */
final class WeatherUrlCacheKey {

    /**
     * The class intersection matches any non-word character except '-' and '_', so
     * "geocode=1.5,2&x" becomes "geocode152x".
     */
    private final static Pattern ILLEGAL_FILE_NAME_CHARACTERS_PATTERN = Pattern.compile("[\\W&&[^-_]]");

    private final SavedLocation location;
    private final String turboUrl;
    private final String turboKey;
    private final boolean forcedRefresh;
    private final UnitType unitType;

    WeatherUrlCacheKey(final SavedLocation location, final UnitType unitType, final boolean forcedRefresh) {
        this.location = location;
        this.unitType = unitType;
        this.turboUrl = WeatherDataUrls.buildTurboUrl(location.getLat(), location.getLng(), unitType);
        this.turboKey = ILLEGAL_FILE_NAME_CHARACTERS_PATTERN.matcher(turboUrl).replaceAll("");
        this.forcedRefresh = forcedRefresh;
    }

    WeatherUrlCacheKey(final SavedLocation location, final boolean forcedRefresh) {
        // Uses the unit type current at construction, so a change of units produces a different
        // URL and a different key.
        this(location, DataUnits.getCurrentUnitType(), forcedRefresh);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final WeatherUrlCacheKey that = (WeatherUrlCacheKey) o;

        // forcedRefresh, location and unitType are left out, so forced and normal keys built for
        // the same URL are equal.
        return turboKey.equals(that.turboKey);
    }

    @Override
    public int hashCode() {
        return turboKey.hashCode();
    }

    public SavedLocation getLocation() {
        return location;
    }

    public String getTurboUrl() {
        return turboUrl;
    }

    public String getTurboKey() {
        return turboKey;
    }

    public boolean isForcedRefresh() {
        return forcedRefresh;
    }

    public UnitType getUnitType() {
        return unitType;
    }
}
