package com.weather.util.enums;

/**
 * The kinds of alert a user can turn on, for a location or for follow-me.
 */
public enum AlertType {
    /** The ongoing temperature notification. */
    TEMPERATURE(false),
    HEAVY_RAIN(true),
    THUNDERSTORM(true),
    EXTREME_HEAT(true),
    HIGH_WIND(true),
    DENSE_FOG(true),
    EXTREME_COLD(true),
    HEAVY_SNOWFALL(true),
    ICE(true);

    private final boolean significantWeatherForecast;

    AlertType(boolean significantWeatherForecast) {
        this.significantWeatherForecast = significantWeatherForecast;
    }

    /** @return true for the significant weather forecast alerts */
    public boolean isSignificantWeatherForecast() {
        return significantWeatherForecast;
    }
}
