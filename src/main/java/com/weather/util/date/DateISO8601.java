package com.weather.util.date;

import android.support.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date and time as the weather data writes them, in ISO 8601 with the place's offset, e.g.
 * "2018-08-07T15:00:00-0400", "2018-08-07T15:00:00.000-04:00" or "2018-08-07T19:00:00Z". It keeps the
 * offset, so the time can be shown as it is at that place. A missing or unreadable text gives an
 * invalid date: {@link #getDate()} null.
 */
public final class DateISO8601 {
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3})\\d*)?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    @Nullable
    private final String text;
    @Nullable
    private final Date date;
    @Nullable
    private final String timeOffset;

    /** An invalid date, for a missing value. */
    public DateISO8601() {
        this(null);
    }

    public DateISO8601(@Nullable String text) {
        this.text = text;
        final Matcher matcher = text == null ? null : ISO_8601.matcher(text.trim());
        if (matcher == null || !matcher.matches()) {
            date = null;
            timeOffset = null;
            return;
        }
        // No offset means UTC, as does "Z".
        final String zone = matcher.group(8);
        timeOffset = zone == null || "Z".equals(zone) ? "+00:00" : zone;
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + timeOffset));
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)),
                matcher.group(6) == null ? 0 : Integer.parseInt(matcher.group(6)));
        final String fraction = matcher.group(7);
        calendar.set(Calendar.MILLISECOND, fraction == null ? 0 : Integer.parseInt((fraction + "00").substring(0, 3)));
        Date parsed;
        try {
            parsed = calendar.getTime();
        } catch (IllegalArgumentException e) {
            // a field out of range, e.g. month 13
            parsed = null;
        }
        date = parsed;
    }

    /** @return the instant, or null when the text was missing or not ISO 8601 */
    @Nullable
    public Date getDate() {
        return date == null ? null : new Date(date.getTime());
    }

    /**
     * @return the place's offset from GMT as written ("-0400", "-04:00"; "+00:00" for UTC), for
     * {@link TwcDateFormatter}; null when invalid
     */
    @Nullable
    public String getTimeOffset() {
        return date == null ? null : timeOffset;
    }

    @Override
    public String toString() {
        return "DateISO8601{" + text + '}';
    }
}
