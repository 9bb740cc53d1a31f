package com.weather.util.date;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date and time helpers for display.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * @return the time of day in the device's zone, in the user's 12 or 24-hour format
     */
    public static String getUserFormattedTime(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * @return the time of day at the place of offset (see {@link TwcDateFormatter}), in the user's 12 or
     * 24-hour format
     */
    public static String getUserFormattedTime(Date date, @Nullable String offset, Context context) {
        return DateFormat.is24HourFormat(context)
                ? TwcDateFormatter.formatHHmm(date, offset)
                : TwcDateFormatter.formathmma(date, offset);
    }

    /** @return the abbreviated day of the week at the place of offset, e.g. "Tue" */
    public static String getAbvDay(Date date, @Nullable String offset) {
        return TwcDateFormatter.formatEEE(date, offset);
    }

    /** @return true when both dates fall on the same day in the device's zone */
    public static boolean isSameDay(Date date1, Date date2) {
        return isSameDay(TimeZone.getDefault(), date1.getTime(), date2.getTime());
    }

    /** @return true when both times fall on the same day in timeZone */
    public static boolean isSameDay(TimeZone timeZone, long time1, long time2) {
        final Calendar calendar1 = Calendar.getInstance(timeZone);
        calendar1.setTimeInMillis(time1);
        final Calendar calendar2 = Calendar.getInstance(timeZone);
        calendar2.setTimeInMillis(time2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return true when time falls in the hour that starts at hourStart: hourStart itself counts,
     * hourStart plus one hour does not
     */
    public static boolean isTimeWithinHour(long hourStart, long time) {
        return time >= hourStart && time < hourStart + TimeUnit.HOURS.toMillis(1);
    }
}
