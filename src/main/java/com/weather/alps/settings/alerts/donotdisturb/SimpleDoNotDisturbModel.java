package com.weather.alps.settings.alerts.donotdisturb;

import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;

/**
 * The alerts' do-not-disturb setting, on or off, kept in its own preferences file.
 */
public final class SimpleDoNotDisturbModel {
    private static final Prefs<Keys> PREFS = new Prefs<>("DO_NOT_DISTURB_PREFS");

    enum Keys {
        ENABLED
    }

    public void setEnabled(final boolean enabled) {
        LogUtils.d("SimpleDoNotDisturbModel", LoggingMetaTags.TWC_GENERAL, "setEnabled: %s", enabled);
        PREFS.edit().putBoolean(Keys.ENABLED, enabled).apply();
    }
}
