package com.weather.alps.smartratings;

import android.support.annotation.Nullable;

import com.weather.util.prefs.TwcPrefs;

/**
 * Where the user stands with the prompt to rate the app, kept in {@link TwcPrefs.Keys#SMART_RATINGS_STATUS}
 * as the status's name, followed for {@link #ASK_LATER} by the app version in which it was chosen.
 */
public enum SmartRatingsStatus {
    /** Never prompted. */
    NOT_ASKED,
    /** Prompted, and asked to be prompted again (in a later version). */
    ASK_LATER,
    /** Rated or declined: never prompted again. */
    DONE;

    /**
     * @return the stored status; NOT_ASKED when none is stored or it can't be read
     */
    public static SmartRatingsStatus getStored() {
        final String stored = TwcPrefs.getInstance().getString(TwcPrefs.Keys.SMART_RATINGS_STATUS, null);
        if (stored != null) {
            for (final SmartRatingsStatus status : values()) {
                if (stored.split(" ", 2)[0].equals(status.name())) {
                    return status;
                }
            }
        }
        return NOT_ASKED;
    }

    /**
     * @return the app version stored with ASK_LATER, or null
     */
    @Nullable
    public static String getStoredVersion() {
        final String stored = TwcPrefs.getInstance().getString(TwcPrefs.Keys.SMART_RATINGS_STATUS, null);
        final String[] parts = stored == null ? new String[0] : stored.split(" ", 2);
        return parts.length == 2 ? parts[1] : null;
    }

    /**
     * Stores this status, with the app version for ASK_LATER.
     */
    void store(final String appVersion) {
        TwcPrefs.getInstance().edit()
                .putString(TwcPrefs.Keys.SMART_RATINGS_STATUS, this == ASK_LATER ? name() + " " + appVersion : name())
                .apply();
    }
}
