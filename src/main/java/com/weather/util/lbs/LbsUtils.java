package com.weather.util.lbs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.weather.util.app.AbstractTwcApplication;

/**
 * The state of the device's location-based services (LBS).
 */
public final class LbsUtils {
    private static final LbsUtils INSTANCE = new LbsUtils();
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LbsUtils() {
    }

    public static LbsUtils getInstance() {
        return INSTANCE;
    }

    /**
     * @return true when the app may use location (a location permission is granted) and a location
     * provider is on
     */
    public boolean isLbsAvailable() {
        final Context context = AbstractTwcApplication.getAppContext();
        return hasPermission(context) && isAnyProviderEnabled(getLocationManager(context));
    }

    /**
     * @return true when the device has a location provider but all are off, so the user can turn one on
     * in the settings
     */
    public boolean isLbsDisabledAndCanBeEnabled() {
        final LocationManager manager = getLocationManager(AbstractTwcApplication.getAppContext());
        if (manager == null || isAnyProviderEnabled(manager)) {
            return false;
        }
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isAnyProviderEnabled(LocationManager manager) {
        if (manager != null) {
            for (String provider : PROVIDERS) {
                if (manager.isProviderEnabled(provider)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
