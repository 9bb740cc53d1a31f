/*
 * Turns a location's data set into an unmodifiable list of DailyWeather, one per daily record
 * entry, in record order and built with the data's unit type. The list and the location are public
 * final fields that callers read directly.
 */
package com.weather.alps.facade;

import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.turbo.sun.DailyForecastSunRecord;
import com.weather.dal2.turbo.sun.TurboSunSets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The daily forecast of a location.
 */
public final class DailyWeatherFacade {

    /** The days, today first; empty when the data has none. */
    public final List<DailyWeather> dailyWeatherList;
    public final SavedLocation savedLocation;

    DailyWeatherFacade(final SavedLocation savedLocation, final TurboSunSets data) {
        this.savedLocation = savedLocation;
        final List<DailyWeather> days = new ArrayList<>();
        final DailyForecastSunRecord record = data.getDailyForecastSunRecord();
        // A missing daily record ends the loop before it starts, leaving an empty list rather than
        // null.
        for (int i = 0; record != null && i < record.count(); i++) {
            days.add(new DailyWeather(record.getDailyForecast(i), data.getUnitType()));
        }
        dailyWeatherList = Collections.unmodifiableList(days);
    }

    @Override
    public String toString() {
        return "DailyWeatherFacade{" + savedLocation + ", days=" + dailyWeatherList.size() + '}';
    }
}
