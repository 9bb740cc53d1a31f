/*
 * Module whose data is a CurrentWeatherFacade; the class passed in lets Module's isFor match
 * incoming data.
 */
package com.weather.alps.today;

import com.weather.alps.facade.CurrentWeatherFacade;

/**
 * Show the current weather condition.
 */
public final class RightNowModule extends Module<CurrentWeatherFacade> {

    public RightNowModule(Class<CurrentWeatherFacade> moduleDataClass) {
        super(moduleDataClass);
    }
}
