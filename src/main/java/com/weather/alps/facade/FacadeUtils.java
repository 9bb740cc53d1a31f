package com.weather.alps.facade;

import android.support.annotation.Nullable;

import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.date.DateISO8601;
import com.weather.util.date.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the facades: sun events and times shown at the place of the data.
 */
public final class FacadeUtils {

    public enum SunEvent {
        SUNRISE, SUNSET, NONE
    }

    /**
     * The next sun event and how far away it is.
     */
    public static final class SunEventInfo {
        public final SunEvent what;
        /** Long.MAX_VALUE for {@link SunEvent#NONE}. */
        public final long howLongFromNowMs;

        SunEventInfo(final SunEvent what, final long howLongFromNowMs) {
            this.what = what;
            this.howLongFromNowMs = howLongFromNowMs;
        }
    }

    private FacadeUtils() {
    }

    /**
     * @return the sooner of sunrise and sunset that is still to come after nowMs; NONE when neither is
     * (both past or unknown)
     */
    public static SunEventInfo nextSunEvent(@Nullable final Long sunriseMs, @Nullable final Long sunsetMs, final long nowMs) {
        final boolean sunriseAhead = sunriseMs != null && sunriseMs > nowMs;
        final boolean sunsetAhead = sunsetMs != null && sunsetMs > nowMs;
        if (sunriseAhead && (!sunsetAhead || sunriseMs < sunsetMs)) {
            return new SunEventInfo(SunEvent.SUNRISE, sunriseMs - nowMs);
        }
        if (sunsetAhead) {
            return new SunEventInfo(SunEvent.SUNSET, sunsetMs - nowMs);
        }
        return new SunEventInfo(SunEvent.NONE, Long.MAX_VALUE);
    }

    /**
     * @return the instant in ms, or null when the date is missing or unreadable
     */
    @Nullable
    static Long getTime(@Nullable final DateISO8601 date) {
        final Date instant = date == null ? null : date.getDate();
        return instant == null ? null : instant.getTime();
    }

    /**
     * @return the time of day at the place of offset in the user's 12/24-hour format; null without a time
     */
    @Nullable
    static String formatTime(@Nullable final Long timeMs, @Nullable final String offset) {
        return timeMs == null ? null : DateUtils.getUserFormattedTime(new Date(timeMs), offset, AbstractTwcApplication.getAppContext());
    }

    /**
     * @return the date at the place of offset, e.g. "Sat, Jun 1"
     */
    static String formatDate(final long timeMs, @Nullable final String offset) {
        final SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        format.setTimeZone(offset == null ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT" + offset));
        return format.format(new Date(timeMs));
    }
}
