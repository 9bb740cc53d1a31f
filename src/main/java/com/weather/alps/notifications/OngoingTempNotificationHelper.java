package com.weather.alps.notifications;

import com.weather.alps.config.AppConfig;
import com.weather.util.prefs.Prefs;

/**
 * Whether the user has the ongoing temperature notification on. Until the user chooses, the app
 * config's default holds.
 */
public final class OngoingTempNotificationHelper {

    private enum Keys {
        ONGOING_TEMP_ENABLED
    }

    private static final Prefs<Keys> PREFS = new Prefs<>("ONGOING_TEMP_PREFS");

    private OngoingTempNotificationHelper() {
    }

    public static boolean isOngoingTempEnabled() {
        return PREFS.getBoolean(Keys.ONGOING_TEMP_ENABLED, AppConfig.isOngoingTempDefault());
    }

    public static void setOngoingTempEnabled(final boolean enabled) {
        PREFS.edit().putBoolean(Keys.ONGOING_TEMP_ENABLED, enabled).apply();
    }
}
