package com.weather.alps.facade;

import android.support.annotation.Nullable;

/**
 * The current, daily and hourly data of one location, taken together (the plus-three tiles need
 * all three). The data manager keeps and stores each location's data in this form.
 */
public final class PlusThreeFacade {

    private final CurrentWeatherFacade currentData;
    @Nullable
    private final DailyWeatherFacade dailyData;
    @Nullable
    private final HourlyWeatherFacade hourlyData;

    PlusThreeFacade(final CurrentWeatherFacade currentData, @Nullable final DailyWeatherFacade dailyData,
                    @Nullable final HourlyWeatherFacade hourlyData) {
        this.currentData = currentData;
        this.dailyData = dailyData;
        this.hourlyData = hourlyData;
    }

    public CurrentWeatherFacade getCurrentData() {
        return currentData;
    }

    @Nullable
    public DailyWeatherFacade getDailyData() {
        return dailyData;
    }

    @Nullable
    public HourlyWeatherFacade getHourlyData() {
        return hourlyData;
    }

    @Override
    public String toString() {
        return "PlusThreeFacade{" + currentData + ", " + dailyData + ", " + hourlyData + '}';
    }
}
