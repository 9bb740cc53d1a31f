package com.weather.util.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.prefs.TwcPrefs;

import java.util.UUID;

/**
 * Facts about the device: network, ids.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** @return true when the device has a connected network */
    public static boolean isNetworkAvailable(Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** @return true when the device's connected network is Wi-Fi */
    public static boolean isOnWifi(Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return this install's id: a random UUID made on first use and kept in the preferences
     */
    public static synchronized String getUUID() {
        final TwcPrefs prefs = TwcPrefs.getInstance();
        String uuid = prefs.getString(TwcPrefs.Keys.DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(TwcPrefs.Keys.DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * @return the id the mesh library gave this device as a peer, or null before the mesh first started
     */
    @Nullable
    public static String getMeshPeerId() {
        return AbstractTwcApplication.getAppContext()
                .getSharedPreferences("wifimeshservice", Context.MODE_PRIVATE)
                .getString("peerID", null);
    }

    @Nullable
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
