/*
 * Module whose data is a DailyWeatherFacade, matched and stored through the Module base class.
 */
package com.weather.alps.today;

import com.weather.alps.facade.DailyWeatherFacade;

/**
 * One day forecast.
 */
public final class OneDayModule extends Module<DailyWeatherFacade> {

    OneDayModule(Class<DailyWeatherFacade> moduleDataClass) {
        super(moduleDataClass);
    }
}
