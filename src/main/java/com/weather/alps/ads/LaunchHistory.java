package com.weather.alps.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Preconditions;

/**
 * This is a Singleton class that allows you to obtain the launch type (either new or upgrade) based on a Preference value.
 */
public final class LaunchHistory {
    private static final LaunchHistory INSTANCE = new LaunchHistory();

    /**
     * Private to enforce singleton pattern. Gets an instance only through getInstance()
     *
     * @see #getInstance()
     */
    private LaunchHistory() {
    }

    /**
     * Singleton access through getInstance()
     *
     * @return the single instance of LaunchHistory
     */
    public static LaunchHistory getInstance() {
        return INSTANCE;
    }

    /**
     * This method returns a string representing the type of launch it is. If there is a value for 'version' this is considered an upgrade.
     * If there is no value for 'version' this is considered a new launch.
     *
     * @param ctx The application context
     * @return A string either 'new' or 'upgrade'.
     */
    private String getFirstTimeLaunch(final Context ctx) {

        // Any non-empty stored "version" counts as an upgrade. A missing or empty one means a new
        // install.
        final SharedPreferences prefs = UserSelectionUtils.getPrefsMain(ctx);
        // Throws NullPointerException if no prefs are returned.
        final String version = Preconditions.checkNotNull(prefs).getString("version", "");
        if (version.isEmpty()) {
            return "new";
        } else {
            return "upgrade";
        }
    }

    /**
     * This method returns the Type (NEW, UPGRADE, or TYPICAL) indicating to the parameter blocks what type of launch this is.
     *
     * @param ctx The application context
     * @return int indicating the Type of launch as an integer
     */
    public int getLaunchType(final Context ctx) {
        // Only "new" or "upgrade" come back, so this yields NEW or UPGRADE.
        final String launchType = getFirstTimeLaunch(ctx);
        switch (launchType) {
        case "new":
            return Type.NEW;
        case "upgrade":
            return Type.UPGRADE;
        default:
            return Type.TYPICAL;
        }
    }

    /**
     * Launch type codes returned by getLaunchType.
     */
    public static final class Type {
        public static final int NEW = 1;
        public static final int UPGRADE = 2;
        public static final int TYPICAL = 3;
    
        protected Type() {
        }
    }
}
