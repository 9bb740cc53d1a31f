/*
 * Contract for something that can be told to reload its weather data.
 */
package com.weather.alps;

public interface WeatherDataRefresher {
    void forceRefreshWeatherData();
}
