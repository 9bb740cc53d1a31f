package com.weather.util.date;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates at a place, given by its offset from GMT as the weather data writes it: "-5", "+2",
 * "-05:00" or "-0500". A null or empty offset formats in the device's zone.
 */
public final class TwcDateFormatter {
    private TwcDateFormatter() {
    }

    /** @return e.g. "20180807" */
    public static String formatyyyyMMdd(Date date, @Nullable String offset) {
        return format("yyyyMMdd", Locale.US, date, offset);
    }

    /** @return the 24-hour time, e.g. "15:05" */
    public static String formatHHmm(Date date, @Nullable String offset) {
        return format("HH:mm", Locale.getDefault(), date, offset);
    }

    /** @return the 12-hour time, e.g. "3:05 PM" */
    public static String formathmma(Date date, @Nullable String offset) {
        return format("h:mm a", Locale.getDefault(), date, offset);
    }

    /** @return the abbreviated day of the week, e.g. "Tue" */
    static String formatEEE(Date date, @Nullable String offset) {
        return format("EEE", Locale.getDefault(), date, offset);
    }

    /** @return the zone of the offset; the device's zone for a null or empty offset */
    static TimeZone getTimeZone(@Nullable String offset) {
        return TextUtils.isEmpty(offset) ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT" + offset);
    }

    private static String format(String pattern, Locale locale, Date date, @Nullable String offset) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(getTimeZone(offset));
        return format.format(date);
    }
}
