package com.weather.util.prefs;

import com.weather.util.enums.AlertType;

import java.util.EnumSet;
import java.util.Set;

/**
 * The app's main preferences.
 */
public final class TwcPrefs extends Prefs<TwcPrefs.Keys> {
    private static final TwcPrefs INSTANCE = new TwcPrefs();
    /** Which alerts the user has on, by alert type. */
    private static final Prefs<AlertType> ALERT_PREFS = new Prefs<>("TWC_ALERT_PREFS");

    public enum Keys {
        CONFIG_LAST_UPDATED,
        /** The unit system, a {@link com.weather.util.UnitType} name. */
        DATA_UNITS,
        /** This install's id, made once (see DeviceUtils.getUUID). */
        DEVICE_UUID,
        DSX_DATA_SERVER,
        DSX_PROFILE_SERVER,
        FAST_LBS,
        FIRST_LAUNCH_TIME,
        INSTALLED_VERSION_CODE,
        MAP_LOD,
        MAP_TYPE,
        MESH_ENABLED,
        MESH_NOTIFICATION_LAST_SHOWN_TIMESTAMP,
        ONBOARDING_VERSION_SEEN,
        ON_GOING_NOTIFICATION_REFRESH_RATE,
        REMOTE_CONFIG_NEVER_LOADED,
        SMART_RATINGS_STATUS,
        TEST_DISABLE_PRIVACYKIT_CACHE,
        TEST_MODE,
        TEST_MODE_CONFIG_SOURCE,
        TURBO_SERVER,
        UPS_USER_ID,
        WELCOME_SCREEN
    }

    private TwcPrefs() {
        super("TWC_PREFS");
    }

    public static TwcPrefs getInstance() {
        return INSTANCE;
    }

    /**
     * Turns on every significant weather forecast alert (all alert types but the temperature one).
     */
    public static void enableAllSignificantWeatherForecastAlerts() {
        final Prefs<AlertType>.Editor editor = ALERT_PREFS.edit();
        for (AlertType alertType : AlertType.values()) {
            if (alertType.isSignificantWeatherForecast()) {
                editor.putBoolean(alertType, true);
            }
        }
        editor.apply();
    }

    /**
     * Turns one alert type on or off.
     */
    public static void setAlertEnabled(final AlertType alertType, final boolean enabled) {
        ALERT_PREFS.edit().putBoolean(alertType, enabled).apply();
    }

    /**
     * @return the alert types the user has on
     */
    public static Set<AlertType> getEnabledAlerts() {
        final Set<AlertType> enabled = EnumSet.noneOf(AlertType.class);
        for (AlertType alertType : AlertType.values()) {
            if (ALERT_PREFS.getBoolean(alertType, false)) {
                enabled.add(alertType);
            }
        }
        return enabled;
    }
}
