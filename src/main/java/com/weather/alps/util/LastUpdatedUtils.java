package com.weather.alps.util;

import android.content.res.Resources;

import com.weather.alps.R;

import java.util.concurrent.TimeUnit;

/**
 * The age of the shown data, in words.
 */
public final class LastUpdatedUtils {
    private LastUpdatedUtils() {
    }

    /**
     * @return "Just now" under a minute (or for a time ahead of nowMs), then whole minutes, hours under a
     * day, and days: e.g. 59 s gives "Just now", 90 s "1 minute ago", 3 h 10 min "3 hours ago"
     */
    public static String calculateLastUpdatedString(Resources resources, long lastUpdatedMs, long nowMs) {
        final long age = nowMs - lastUpdatedMs;
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(age);
        final long hours = TimeUnit.MILLISECONDS.toHours(age);
        if (minutes < 1) {
            return resources.getString(R.string.last_updated_now);
        } else if (hours < 1) {
            return resources.getQuantityString(R.plurals.last_updated_minutes, (int) minutes, (int) minutes);
        } else if (hours < 24) {
            return resources.getQuantityString(R.plurals.last_updated_hours, (int) hours, (int) hours);
        }
        final int days = (int) TimeUnit.MILLISECONDS.toDays(age);
        return resources.getQuantityString(R.plurals.last_updated_days, days, days);
    }
}
