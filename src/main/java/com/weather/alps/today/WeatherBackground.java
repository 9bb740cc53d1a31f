/*
 * Contract for anything able to supply its current background as GradientColors.
 */
package com.weather.alps.today;

public interface WeatherBackground {
	GradientColors getWeatherBackground();
}
