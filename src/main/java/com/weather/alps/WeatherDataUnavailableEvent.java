/*
 * Stateless bus event; the private constructor means only the shared INSTANCE exists.
 */
package com.weather.alps;

public final class WeatherDataUnavailableEvent {

    public static final WeatherDataUnavailableEvent INSTANCE = new WeatherDataUnavailableEvent();

    private WeatherDataUnavailableEvent() {
    }
}
