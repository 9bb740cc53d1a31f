/*
 * Turns a series' dates into x-axis label strings: hourly labels come from DateUtils using the
 * series time offset and the context, while daily labels are upper-cased abbreviated weekday names
 * from one shared formatter. isDayFirst tells callers whether the first two dates fall on the same
 * day, which decides which daily labels carry text.
 */
package com.weather.alps.plot;

import android.content.Context;

import com.weather.util.date.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Used to create labels for domain (x-axis) for graph series
 *
 */
public final class DomainLabelUtils {
    /**
     * Guards DAILY_FORMAT, whose time zone is changed on each call; SimpleDateFormat is not
     * thread-safe, so both the zone change and the formatting stay inside one lock.
     */
    private static final Object LOCK = new Object();
    private static final SimpleDateFormat DAILY_FORMAT;

    static {
        // Abbreviated weekday pattern, using the default locale as it is when the class loads.
        DAILY_FORMAT = new SimpleDateFormat("EEE", Locale.getDefault());
    }

    static List<String> getHourlyDomainLabels(Context context, SeriesData seriesData) {
        List<String> hourlyDomainLabels = new ArrayList<>(seriesData.actualDates.size());
        for (Date date : seriesData.actualDates) {
            String domainLabel = DateUtils.getUserFormattedTime(date, seriesData.timeOffset, context);
            hourlyDomainLabels.add(domainLabel);
        }
        return hourlyDomainLabels;
    }

    public static List<String> getDailyDomainLabels(SeriesData seriesData) {
        List<String> dailyDomainLabels = new ArrayList<>(seriesData.actualDates.size());
        synchronized (LOCK) {
            if (seriesData.timeOffset != null) {
                // When the offset is null, the formatter keeps whichever zone it last had.
                DAILY_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT" + seriesData.timeOffset));
            }
            for (Date date : seriesData.actualDates) {
                dailyDomainLabels.add(DAILY_FORMAT.format(date).toUpperCase(Locale.getDefault()));
            }
        }
        return dailyDomainLabels;
    }

    static boolean isDayFirst(List<Date> actualDates) {
        // With fewer than two dates there is no pair to compare.
        if (actualDates.size() < 2) {
            return false;
        }
        return DateUtils.isSameDay(actualDates.get(0), actualDates.get(1));
    }
}
