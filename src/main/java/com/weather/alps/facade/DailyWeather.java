package com.weather.alps.facade;

import android.support.annotation.Nullable;

import com.weather.dal2.turbo.sun.DailyForecastSunRecord;
import com.weather.dal2.turbo.sun.DayNightSunRecord;
import com.weather.util.UnitType;

import java.util.Date;

/**
 * The forecast of one day: its high and low, its sun times, and its day and night parts. Late in
 * the day the data drops today's day part; the day then shows its night part.
 */
public final class DailyWeather {

    @Nullable
    private final Long forecastDate;
    @Nullable
    private final Long sunriseMs;
    @Nullable
    private final Long sunsetMs;
    @Nullable
    private final String sunriseTimeOffset;
    private final Temperature hiTemp;
    private final Temperature loTemp;
    private final Part day;
    private final Part night;

    /**
     * One half of the day.
     */
    private static final class Part {
        final String title;
        final Integer icon;
        final String phrase;
        final Integer precipitationPct;
        final String precipType;
        final Integer thunderEnum;

        Part(final DayNightSunRecord.SunDayNight part) {
            title = part.getDayPartName();
            icon = part.getIcon();
            phrase = part.getPhrase();
            precipitationPct = part.getPrecipPct();
            precipType = part.getPrecipType();
            thunderEnum = part.getThunderEnum();
        }
    }

    DailyWeather(final DailyForecastSunRecord.SunDailyForecast forecast, final UnitType unitType) {
        forecastDate = FacadeUtils.getTime(forecast.getValidDate());
        sunriseMs = FacadeUtils.getTime(forecast.getSunrise());
        sunsetMs = FacadeUtils.getTime(forecast.getSunset());
        sunriseTimeOffset = forecast.getSunrise().getTimeOffset();
        hiTemp = new Temperature(forecast.getTemperatureMax(), unitType);
        loTemp = new Temperature(forecast.getTemperatureMin(), unitType);
        day = new Part(forecast.getDay());
        night = new Part(forecast.getNight());
    }

    /**
     * @return true while the day part is still forecast (it has an icon)
     */
    public boolean isValidMorning() {
        return day.icon != null;
    }

    /**
     * @return the part shown for the day as a whole: the day part while valid, else the night part
     */
    private Part getShownPart() {
        return isValidMorning() ? day : night;
    }

    @Nullable
    public Date getForecastDate() {
        return forecastDate == null ? null : new Date(forecastDate);
    }

    /**
     * @return the place's offset from GMT, as the sunrise time writes it
     */
    @Nullable
    public String getSunriseTimeOffset() {
        return sunriseTimeOffset;
    }

    /**
     * @return the day part's name, e.g. "Today" or "Sunday"
     */
    @Nullable
    public String getDayTitle() {
        return day.title;
    }

    /**
     * @return the night part's name, e.g. "Tonight" or "Sunday night"
     */
    @Nullable
    public String getNightTitle() {
        return night.title;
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
        return FacadeUtils.formatTime(sunriseMs, sunriseTimeOffset);
    }

    @Nullable
    public String getSunset() {
        return FacadeUtils.formatTime(sunsetMs, sunriseTimeOffset);
    }

    @Nullable
    public Integer getIcon() {
        return getShownPart().icon;
    }

    /**
     * @return the short phrase of the day, e.g. "Thunderstorms"
     */
    @Nullable
    public String getHeadline() {
        return getShownPart().phrase;
    }

    @Nullable
    public Integer getDayIcon() {
        return day.icon;
    }

    @Nullable
    public Integer getNightIcon() {
        return night.icon;
    }

    @Nullable
    public Integer getDayThunderEnum() {
        return day.thunderEnum;
    }

    @Nullable
    public Integer getNightThunderEnum() {
        return night.thunderEnum;
    }

    /**
     * @return the chance of precipitation of the day, in percent
     */
    @Nullable
    public Integer getPrecipitationInt() {
        return getShownPart().precipitationPct;
    }

    public Precipitation getPrecipitation() {
        return new Precipitation(getPrecipitationInt());
    }

    public Precipitation getDayPrecipitation() {
        return new Precipitation(day.precipitationPct);
    }

    /**
     * @return "rain" or "snow" (or another kind) for the day part; null when unknown
     */
    @Nullable
    public String getDayPrecipType() {
        return day.precipType;
    }

    public Temperature getHiTemp() {
        return hiTemp;
    }

    public Temperature getLoTemp() {
        return loTemp;
    }
}
