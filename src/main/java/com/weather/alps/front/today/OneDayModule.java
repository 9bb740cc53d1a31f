package com.weather.alps.front.today;

import com.weather.alps.facade.DailyWeatherFacade;

/**
 * Used to associate specific module meta data with a task that knows how to create and fill in a daily row view based on that meta data
 *
 */
public final class OneDayModule extends Module<DailyWeatherFacade> {
    /**
     * Holds DailyWeatherFacade data; isFor accepts that class and any subclass of it.
     */
    OneDayModule(final Class<DailyWeatherFacade> moduleDataClass) {
        super(moduleDataClass);
    }
}
