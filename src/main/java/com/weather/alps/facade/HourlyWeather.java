package com.weather.alps.facade;

import android.support.annotation.Nullable;

import com.weather.dal2.turbo.sun.HourlyForecastSunRecord;
import com.weather.util.UnitType;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The forecast of one hour, at the place and in the units of its data.
 */
public final class HourlyWeather {

    private static final long HOUR_MS = TimeUnit.HOURS.toMillis(1);

    @Nullable
    private final Long dateGmt;
    @Nullable
    private final String timeOffset;
    private final Temperature temperature;
    @Nullable
    private final Integer precipitationPct;
    @Nullable
    private final String precipType;
    @Nullable
    private final Integer sky;
    @Nullable
    private final String dayIndicator;
    @Nullable
    private final Long sunriseMs;
    @Nullable
    private final Long sunsetMs;
    private final Wind wind;

    /**
     * @param sunrises the sunrises of the forecast days; the one within this hour is kept
     * @param sunsets  the sunsets, likewise
     */
    HourlyWeather(final HourlyForecastSunRecord.SunHourlyForecast hour, final UnitType unitType,
                  final List<Long> sunrises, final List<Long> sunsets) {
        dateGmt = FacadeUtils.getTime(hour.getProcessTime());
        timeOffset = hour.getProcessTime().getTimeOffset();
        temperature = new Temperature(hour.getTemperature(), unitType);
        precipitationPct = hour.getPrecipPct();
        precipType = hour.getPrecipType();
        sky = hour.getWeatherIcon();
        dayIndicator = hour.getDayIndicator();
        sunriseMs = withinHour(sunrises);
        sunsetMs = withinHour(sunsets);
        wind = new Wind(hour.getWindSpeed(), hour.getWindDirCompass(), hour.getWindDirDegrees(), unitType);
    }

    @Nullable
    private Long withinHour(final List<Long> times) {
        for (final Long time : times) {
            if (dateGmt != null && time != null && time >= dateGmt && time < dateGmt + HOUR_MS) {
                return time;
            }
        }
        return null;
    }

    public boolean hasDateGmt() {
        return dateGmt != null;
    }

    /**
     * Only when {@link #hasDateGmt()}.
     */
    public long getDateGmtAsTime() {
        return dateGmt;
    }

    /**
     * @return the place's offset from GMT as the data writes it, e.g. "-0400"; null without a date
     */
    @Nullable
    public String getTimeOffset() {
        return timeOffset;
    }

    /**
     * @return true for the hour that starts at midnight at the place
     */
    public boolean isFirstHourOfDay() {
        if (dateGmt == null) {
            return false;
        }
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + timeOffset));
        calendar.setTimeInMillis(dateGmt);
        return calendar.get(Calendar.HOUR_OF_DAY) == 0;
    }

    @Nullable
    public Integer getPrecipitationPct() {
        return precipitationPct;
    }

    public Precipitation getPrecipitation() {
        return new Precipitation(precipitationPct);
    }

    /**
     * @return "rain", "snow" or "precip"; null when unknown
     */
    @Nullable
    public String getPrecipType() {
        return precipType;
    }

    /**
     * @return the sky code (0..47), null when unknown
     */
    @Nullable
    public Integer getSky() {
        return sky;
    }

    /**
     * @return false only for an hour the data marks as night
     */
    public boolean isDaytime() {
        return !"N".equals(dayIndicator);
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public Wind getWind() {
        return wind;
    }

    /**
     * @return the hour at the place, e.g. "3:00 PM"; empty without a date
     */
    public String getFormattedHour() {
        return dateGmt == null ? "" : FacadeUtils.formatTime(dateGmt, timeOffset);
    }

    /**
     * @return the day at the place, e.g. "Sat, Jun 1"; empty without a date
     */
    public String getFormattedDate() {
        return dateGmt == null ? "" : FacadeUtils.formatDate(dateGmt, timeOffset);
    }

    /**
     * @return the sunrise when it falls within this hour, else null
     */
    @Nullable
    public Long getSunriseMs() {
        return sunriseMs;
    }

    @Nullable
    public Long getSunsetMs() {
        return sunsetMs;
    }

    /**
     * @return the time of the sunrise within this hour, or null
     */
    @Nullable
    public String getSunrise() {
        return FacadeUtils.formatTime(sunriseMs, timeOffset);
    }

    @Nullable
    public String getSunset() {
        return FacadeUtils.formatTime(sunsetMs, timeOffset);
    }

    @Override
    public String toString() {
        return "HourlyWeather{" + dateGmt + ' ' + temperature + ", sky=" + sky + '}';
    }
}
