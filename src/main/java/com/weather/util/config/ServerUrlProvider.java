package com.weather.util.config;

import android.support.annotation.Nullable;

import com.weather.util.prefs.TwcPrefs;

/**
 * Turns a server name from the config into the server's base URL. "dsx" is the data server and "ups"
 * the profile server; each runs in the environment chosen in test mode (prefs DSX_DATA_SERVER and
 * DSX_PROFILE_SERVER: "dsx", "dsx-stage", "dsx-int" or "dsx-dev"; "dsx" when none is chosen). A name that
 * is already a URL is used as it is.
 */
public final class ServerUrlProvider {
    private ServerUrlProvider() {
    }

    /**
     * @return the base URL, or null for an unknown name
     */
    @Nullable
    public static String getServerUrl(@Nullable String name) {
        if (name == null) {
            return null;
        }
        final String host;
        switch (name) {
            case "dsx":
                host = TwcPrefs.getInstance().getString(TwcPrefs.Keys.DSX_DATA_SERVER, "dsx");
                break;
            case "ups":
                host = TwcPrefs.getInstance().getString(TwcPrefs.Keys.DSX_PROFILE_SERVER, "dsx");
                break;
            default:
                return name.contains("://") ? name : null;
        }
        // The same form as the hosts test mode sets directly (TestModeFragment.setPreference).
        return "https://" + host + ".dataservice.example";
    }
}
