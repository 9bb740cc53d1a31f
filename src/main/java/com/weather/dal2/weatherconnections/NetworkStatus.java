/*
 * Captures, at construction time, whether the device is online, whether it is on Wi-Fi, and the
 * stored auto-update preference. The fields are final, so a status object does not follow later
 * connectivity changes and a new one must be built to see them.
 */
package com.weather.dal2.weatherconnections;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Preconditions;
import com.weather.util.device.DeviceUtils;

/**
 * POJO for a snapshot of weather-related network interface status and user preference.
 *
 */
public final class NetworkStatus {

    private final boolean online;
    private final boolean onWifi;
    private final NetworkModePreference networkPreference;

    public NetworkStatus(final Context context) {
        Preconditions.checkNotNull(context);
        online = DeviceUtils.isNetworkAvailable(context);
        onWifi = DeviceUtils.isOnWifi(context);

        // The preference is read from the private "network_preferences" file under the
        // "data_preferences" key; an absent key yields an empty string, which from() resolves
        // through its fallback if unmapped.
        final SharedPreferences preferences = context.getSharedPreferences("network_preferences", Context.MODE_PRIVATE);
        this.networkPreference = NetworkModePreference.from(preferences.getString("data_preferences", ""));
    }

    /**
     * Gives a permissive status for callers without a Context: with it, allowedToUseNetwork
     * returns true.
     */
    public NetworkStatus() {
        online = true;
        onWifi = true;
        this.networkPreference = NetworkModePreference.ALWAYS;
    }

    public boolean isOnWifi() {
        return onWifi;
    }

    public boolean isOnline() {
        return online;
    }

    public NetworkModePreference getNetworkPreference() {
        return networkPreference;
    }

    @Override
    public String toString() {
        return "NetworkStatus{" +
                "online=" + online +
                ", onWifi=" + onWifi +
                ", networkPreference=" + networkPreference +
                '}';
    }
}
