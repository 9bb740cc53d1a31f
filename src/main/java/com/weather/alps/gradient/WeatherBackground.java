package com.weather.alps.gradient;

/**
 * allow to get weather BackgroundInfo for control
 */
public interface WeatherBackground {
    /**
     * Get the current BackgroundInfo for the view.
     *
     * @return The BackgroundInfo.
     */
    BackgroundInfo getWeatherBackground();
}
