/*
 * Builds the current conditions of one location from a TurboSunSets data set. Sky, phrase and
 * temperatures come from the data's observation, and the sun times come from today's DailyWeather.
 * The one-argument constructor gives the same empty state when there is no data set at all.
 * Getters only read the final fields, except isDay, which compares the sun times with the clock on
 * each call, and getSunrise and getSunset, which format through FacadeUtils with the sunrise's
 * offset.
 */
package com.weather.alps.facade;

import android.support.annotation.Nullable;

import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.turbo.sun.ObservationSunRecord;
import com.weather.dal2.turbo.sun.TurboSunSets;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;

/**
 * The current conditions of a location: the latest observation, with today's sunrise and sunset.
 * Without data it is empty: unknown sky (44), no temperatures.
 */
public final class CurrentWeatherFacade {

    @Nullable
    private final SavedLocation savedLocation;
    private final boolean empty;
    private final int skyCode;
    @Nullable
    private final String phrase;
    private final Temperature currentTemp;
    private final Temperature feelsLikeTemp;
    @Nullable
    private final Long sunriseMs;
    @Nullable
    private final Long sunsetMs;
    @Nullable
    private final String sunTimeOffset;

    /**
     * An empty facade, for a location without data.
     */
    CurrentWeatherFacade(@Nullable final SavedLocation savedLocation) {
        this.savedLocation = savedLocation;
        empty = true;
        skyCode = ObservationSunRecord.UNKNOWN_WEATHER_ICON_CODE;
        phrase = null;
        // Both temperatures share one Temperature with a null value. It uses the user's current
        // unit type, since there is no data set to supply one.
        currentTemp = feelsLikeTemp = new Temperature(null, DataUnits.getCurrentUnitType());
        sunriseMs = sunsetMs = null;
        sunTimeOffset = null;
    }

    /**
     * @param today today's forecast for the sun times, or null
     */
    CurrentWeatherFacade(final SavedLocation savedLocation, final TurboSunSets data, @Nullable final DailyWeather today) {
        this.savedLocation = savedLocation;
        final ObservationSunRecord observation = data.getObservationSunRecord();
        final UnitType unitType = data.getUnitType();
        // A data set without an observation still gives an empty facade. Unlike the empty
        // constructor, it may keep today's sun times, and it uses the data's unit type.
        empty = observation == null;
        skyCode = empty ? ObservationSunRecord.UNKNOWN_WEATHER_ICON_CODE : observation.getIcon();
        phrase = empty ? null : observation.getPhrase();
        currentTemp = new Temperature(empty ? null : observation.getTemperature(), unitType);
        feelsLikeTemp = new Temperature(empty ? null : observation.getFeelsLike(), unitType);
        sunriseMs = today == null ? null : today.getSunriseMs();
        sunsetMs = today == null ? null : today.getSunsetMs();
        // Sunset formatting also uses this sunrise offset, as DailyWeather does, so one offset
        // covers both times of the day.
        sunTimeOffset = today == null ? null : today.getSunriseTimeOffset();
    }

    @Nullable
    public SavedLocation getSavedLocation() {
        return savedLocation;
    }

    /**
     * @return true when there is no observation for the location
     */
    public boolean isEmpty() {
        return empty;
    }

    public int getSkyCode() {
        return skyCode;
    }

    @Nullable
    public String getPhrase() {
        return phrase;
    }

    /**
     * @return true between today's sunrise and sunset; true when they are unknown
     */
    public boolean isDay() {
        final long now = System.currentTimeMillis();
        // A null sun time makes it day, so an empty facade always reads as day. The moment of
        // sunset counts as night: with sunrise at 6:00 and sunset at 20:00, a now of 20:00 gives
        // false.
        return sunriseMs == null || sunsetMs == null || (now >= sunriseMs && now < sunsetMs);
    }

    public Temperature getCurrentTemp() {
        return currentTemp;
    }

    public Temperature getFeelsLikeTemp() {
        return feelsLikeTemp;
    }

    @Nullable
    public Integer getCurrentTempFahrenheit() {
        return currentTemp.getFahrenheit();
    }

    @Nullable
    public Integer getFeelsLikeFahrenheit() {
        return feelsLikeTemp.getFahrenheit();
    }

    @Nullable
    public Long getSunriseMs() {
        return sunriseMs;
    }

    @Nullable
    public Long getSunsetMs() {
        return sunsetMs;
    }

    @Nullable
    public String getSunrise() {
        return FacadeUtils.formatTime(sunriseMs, sunTimeOffset);
    }

    @Nullable
    public String getSunset() {
        return FacadeUtils.formatTime(sunsetMs, sunTimeOffset);
    }

    @Override
    public String toString() {
        return "CurrentWeatherFacade{" + savedLocation + ", empty=" + empty + ", sky=" + skyCode + ", temp=" + currentTemp + '}';
    }
}
