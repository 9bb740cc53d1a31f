/*
 * Decides whether a network fetch is permitted: ALWAYS allows it on any connection, WIFI_ONLY only
 * while on Wi-Fi, and MANUAL_ONLY never.
 */
package com.weather.dal2.weatherconnections;

public final class AlpsDataController {

    public static boolean allowedToUseNetwork(final NetworkStatus networkStatus) {
        final NetworkModePreference preference = networkStatus.getNetworkPreference();
        return preference == NetworkModePreference.ALWAYS
                || (preference == NetworkModePreference.WIFI_ONLY && networkStatus.isOnWifi());
    }
}
