package com.weather.alps.front.today;

import com.weather.alps.facade.CurrentWeatherFacade;

/**
 * Used to associate specific module meta data with a task that knows how to create and fill in a currently row view based on that meta data
 *
 */
public final class RightNowModule extends Module<CurrentWeatherFacade> {
    /**
     * Holds CurrentWeatherFacade data; isFor accepts that class and any subclass of it.
     */
    public RightNowModule(final Class<CurrentWeatherFacade> moduleDataClass) {
        super(moduleDataClass);
    }
}
