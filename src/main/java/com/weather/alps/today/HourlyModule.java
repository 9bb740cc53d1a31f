package com.weather.alps.today;

import com.weather.alps.facade.HourlyWeatherFacade;

/**
 * Show the weather for the current location for the next few hours.
 */
public final class HourlyModule extends Module<HourlyWeatherFacade> {

    /**
     * Upper bound on how many hourly rows to show, fixed when the module is built.
     */
    private final int maxHoursToShow;

    HourlyModule(Class<HourlyWeatherFacade> moduleDataClass, int maxHoursToShow) {
        super(moduleDataClass);
        this.maxHoursToShow = maxHoursToShow;
    }

    public int getMaxHoursToShow() {
        return this.maxHoursToShow;
    }
}
