/*
 * Builds placeholder series data and gives fallback bounds for temperature lists.
 * getDummySeriesData pairs a fixed list of 14 temperatures with dates: for hourly, 14 times whose
 * hour and minute both equal the step index; for daily, seven calendar days each added twice; any
 * other type gets no dates. getMax and getMin return 100 and -100 for an empty collection.
 */
package com.weather.alps.plot;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

final class PlotUtils
{
    static SeriesData getDummySeriesData(SeriesData.DataType dataType) {
        Preconditions.checkNotNull(dataType);
        ImmutableList.Builder<Date> dates = ImmutableList.builder();

        switch(dataType) {
            case HOURLY:
                for(int i = 1; i <= 14; i++) {
                    dates.add(new GregorianCalendar(2016, 0, 1, i % 24, i).getTime());
                }
                break;
            case DAILY:
                for(int i = 1; i <= 7; i++) {
                    dates.add(new GregorianCalendar(2016, 0, i).getTime());
                    // Adding each day twice yields 14 dates, the same count as the temperature
                    // list.
                    dates.add(new GregorianCalendar(2016, 0, i).getTime());
                }
                break;
            default:
                break;
        }

        ImmutableList<Float> temps = ImmutableList.of(
            23.5f, 24f, 22f, 28f, 24.1f, 16.777f, 20.111f, 21f, 22f, 23f, 24f, 22f, 24f, 20f);
        return new SeriesData(dataType, dates.build(), temps);
    }

    static float getMax(Collection<Float> temps) {
        // Collections.max and min throw on an empty collection, so emptiness is checked first.
        return temps.isEmpty() ? 100.0f : Collections.max(temps);
    }

    static float getMin(Collection<Float> temps) {
        return temps.isEmpty() ? -100.0f : Collections.min(temps);
    }
}
