package com.weather.alps.facade;

import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.turbo.sun.HourlyForecastSunRecord;
import com.weather.dal2.turbo.sun.TurboSunSets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The hourly forecast of a location.
 */
public final class HourlyWeatherFacade {

    /** Every hour of the data, in order. */
    public final List<HourlyWeather> hourlyWeatherList;
    public final SavedLocation savedLocation;

    /**
     * @param sunrises the sunrises of the forecast days, to mark the hours they fall in
     */
    HourlyWeatherFacade(final SavedLocation savedLocation, final TurboSunSets data, final List<Long> sunrises, final List<Long> sunsets) {
        this.savedLocation = savedLocation;
        final List<HourlyWeather> hours = new ArrayList<>();
        final HourlyForecastSunRecord record = data.getHourlyForecastSunRecord();
        for (int i = 0; record != null && i < record.count(); i++) {
            hours.add(new HourlyWeather(record.getHourlyForecast(i), data.getUnitType(), sunrises, sunsets));
        }
        hourlyWeatherList = Collections.unmodifiableList(hours);
    }

    /**
     * @return the hours from the current one on: hours that have ended are dropped, and so are
     * hours without a date
     */
    public List<HourlyWeather> getFilteredHourlyList() {
        final long now = System.currentTimeMillis();
        final List<HourlyWeather> hours = new ArrayList<>();
        for (final HourlyWeather hour : hourlyWeatherList) {
            if (hour.hasDateGmt() && hour.getDateGmtAsTime() + TimeUnit.HOURS.toMillis(1) > now) {
                hours.add(hour);
            }
        }
        return hours;
    }

    @Override
    public String toString() {
        return "HourlyWeatherFacade{" + savedLocation + ", hours=" + hourlyWeatherList.size() + '}';
    }
}
