/*
 * Enumerates the user's auto-update choices, each tied to the exact string stored in shared
 * preferences, so a choice can be written with toPermanentString and read back with from.
 */
package com.weather.dal2.weatherconnections;

import com.weather.util.enums.EnumConverter;
import com.weather.util.enums.ReverseEnumMap;

public enum NetworkModePreference implements EnumConverter<NetworkModePreference> {
    ALWAYS("Always auto-update"), WIFI_ONLY("Only update when connected to Wi-Fi"), MANUAL_ONLY("Manually update only");

    private final String sharedPrefValue;
    private static final ReverseEnumMap<NetworkModePreference> MAP = new ReverseEnumMap<NetworkModePreference>(NetworkModePreference.class);

    private NetworkModePreference(final String sharedPrefValue) {
        this.sharedPrefValue = sharedPrefValue;
    }

    @Override
    public String toPermanentString() {
        return sharedPrefValue;
    }

    /**
     * Any string the reverse map does not resolve falls back to ALWAYS rather than null, so
     * callers never handle a missing preference.
     */
    public static NetworkModePreference from(final String sharedPrefValue) {
        final NetworkModePreference result = MAP.get(sharedPrefValue);
        return result == null ? ALWAYS : result;
    }

}
