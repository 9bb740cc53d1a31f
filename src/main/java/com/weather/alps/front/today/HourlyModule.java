package com.weather.alps.front.today;

import com.weather.alps.facade.HourlyWeatherFacade;

/**
 * Used to associate specific module meta data with a task that knows how to create and fill in a hourly row view based on that meta data
 *
 */
public final class HourlyModule extends Module<HourlyWeatherFacade> {
    /**
     * Upper bound on the number of hourly rows to display, read through getMaxHoursToShow.
     */
    private final int maxHoursToShow;

    HourlyModule(final Class<HourlyWeatherFacade> moduleDataClass, final int maxHoursToShow) {
        super(moduleDataClass);

        this.maxHoursToShow = maxHoursToShow;
    }

    public int getMaxHoursToShow() {
        return this.maxHoursToShow;
    }
}
