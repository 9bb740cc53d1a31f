/*
 * Decides which tiles to show and what they say; each getter takes weather facades and returns a
 * PlusThreeTile, or null when its condition isn't met. Precipitation tiles classify an hour as
 * rain or snow from its sky code or its precip type string, with rain checked first. Local dates
 * and hours come from a GMT offset turned into a "GMT+n" style time zone. All label strings come
 * from the Resources given at construction, which is the only state the factory holds.
 */
package com.weather.alps.today.plusthree;

import android.content.res.Resources;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.weather.alps.R;
import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.facade.DailyWeather;
import com.weather.alps.facade.DailyWeatherFacade;
import com.weather.alps.facade.FacadeUtils;
import com.weather.alps.facade.HourlyWeather;
import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.date.DateUtil;
import com.weather.util.date.TwcDateFormatter;
import com.weather.util.precip.PrecipUtils;
import com.weather.util.time.TimeOfDay;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class PlusThreeTileFactory {
    private final Resources resources;

    public PlusThreeTileFactory(Resources resources) {
        this.resources = resources;
    }

    /**
     * Null location, null daily data or an empty daily list give null; otherwise the flag is
     * passed through to SevereWeatherStormTileFactory, and the module holder passes true for its
     * 24-hour tile and false for its 48-hour one.
     */
    PlusThreeTile getSevereThunderStormTile(DailyWeatherFacade dailyData, SavedLocation location, boolean is24HourTile) {
        if (location == null || dailyData == null || dailyData.dailyWeatherList.isEmpty()) {
            return null;
        } else {
            return new SevereWeatherStormTileFactory(resources).getSevereWeatherStormTile(dailyData, location, is24HourTile);
        }
    }

    /**
     * Scans the filtered hourly list in order for today's first hour with a precipitation chance
     * of at least 30% and returns that hour's tile at once. The scan stops at the first hour
     * without a GMT date or on another local date. Example: hours at 10%, 45% and 70% give a
     * chance tile for the 45% hour, and the 70% hour is never reached. If the matching hour's tile
     * is null (no sky code, or neither rain nor snow), the scan does not go on and null comes
     * back.
     */
    PlusThreeTile getSignificantChangeTileFromHourlyData(SavedLocation currentLocation, HourlyWeatherFacade hourlyData) {
        if (currentLocation != null && hourlyData != null) {
            // The same offset is used to format today and every hour as yyyyMMdd, so the string
            // comparison below matches local calendar days.
            final String gmtDiff = Integer.toString(currentLocation.getGmtDiff());
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(new Date().getTime());
            final String today = TwcDateFormatter.formatyyyyMMdd(calendar.getTime(), gmtDiff);

            for (final HourlyWeather hourlyWeather : hourlyData.getFilteredHourlyList()) {
                if (!hourlyWeather.hasDateGMT()) {
                    break;
                }
                calendar.setTimeInMillis(hourlyWeather.getDateGMTAsTime());
                final String hourlyLocalDateYYYYMMDD = TwcDateFormatter.formatyyyyMMdd(calendar.getTime(), gmtDiff);

                if (!hourlyLocalDateYYYYMMDD.equals(today)) {
                    break;
                }

                final Integer precipPct = hourlyWeather.getPrecipitationPct();
                if (precipPct != null) {
                    // 60% and up reads as likely, 30 to 59 as possible; below 30 the hour is
                    // passed over.
                    if (precipPct >= 60) {
                        return getLikelyPrecipitationSignificantTile(hourlyWeather);
                    } else if (precipPct >= 30) {
                        return getPossiblePrecipitationSignificantTile(hourlyWeather);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the sky code is missing or the hour is neither rain nor snow; the end text
     * is the hour's formatted time.
     */
    private PlusThreeTile getLikelyPrecipitationSignificantTile(final HourlyWeather hourlyWeather) {
        PlusThreeTile tile = null;
        final Integer skyCode = hourlyWeather.getSky();

        if (skyCode != null) {
            final String precipType = hourlyWeather.getPrecipType();

            if (PrecipUtils.isRainForHomescreen(skyCode) || "rain".equals(precipType)) {
                tile = new PlusThreeTile(
                        R.drawable.ic_rain_outline_blue,
                        resources.getString(R.string.like_rain),
                        hourlyWeather.getFormattedHour()
                );
            } else if (PrecipUtils.isSnowForHomescreen(skyCode) || "snow".equals(precipType)) {
                tile = new PlusThreeTile(
                        R.drawable.ic_snow_outline_blue,
                        resources.getString(R.string.snow_like),
                        hourlyWeather.getFormattedHour()
                );
            }
        }

        return tile;
    }

    /**
     * Same classification as the likely variant, with "chance of" strings.
     */
    private PlusThreeTile getPossiblePrecipitationSignificantTile(final HourlyWeather hourlyWeather) {
        PlusThreeTile tile = null;
        final Integer skyCode = hourlyWeather.getSky();

        if (skyCode != null) {
            final String precipType = hourlyWeather.getPrecipType();

            if (PrecipUtils.isRainForHomescreen(skyCode) || "rain".equals(precipType)) {
                tile = new PlusThreeTile(
                        R.drawable.ic_rain_outline_blue,
                        resources.getString(R.string.chance_of_rain),
                        hourlyWeather.getFormattedHour()
                );
            } else if (PrecipUtils.isSnowForHomescreen(skyCode) || "snow".equals(hourlyWeather.getPrecipType())) {
                tile = new PlusThreeTile(
                        R.drawable.ic_snow_outline_blue,
                        resources.getString(R.string.chance_of_snow),
                        hourlyWeather.getFormattedHour()
                );
            }
        }

        return tile;
    }

    /**
     * Tallies up to the first 12 filtered hours into rainy, snowy and dry counts and hands them to
     * getTodayTonightTile. Null hourly data, fewer than 12 hours or a missing location give null.
     * Counting stops at the first hour not on the current local day; hours without a GMT date are
     * skipped uncounted. An hour under 30% or with no chance counts as dry, and so does a
     * higher-chance hour with no sky code or neither rain nor snow.
     */
    PlusThreeTile getNoSignificantChangeTile(HourlyWeatherFacade hourlyData, CurrentWeatherFacade currentData) {
        if (hourlyData == null) {
            return null;
        }

        final PlusThreeTile todayTonightTile;

        // currentData is dereferenced before any null check, so it must be non-null.
        final SavedLocation currentLocation = currentData.getSavedLocation();
        if (currentLocation != null) {
            int rainyHours = 0;
            int snowyHours = 0;
            int noPrecipHours = 0;
            boolean firstPrecipFound = false;
            boolean firstRainy = false;

            final int gmtDiff = currentLocation.getGmtDiff();
            // Positive offsets need an explicit plus sign: 5 gives "GMT+5", while -3 already reads
            // "GMT-3".
            final String timeZoneId = "GMT" + ((gmtDiff > 0) ? "+" : "") + gmtDiff;
            final TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
            final long currentTime = (new Date()).getTime();
            final List<HourlyWeather> hourlyList = hourlyData.getFilteredHourlyList();

            for (int i = 0; i < 12; i++) {
                // The check depends only on the list size, so a short list returns null on the
                // first pass.
                if (hourlyList.size() < 12) {
                    return null;
                }

                HourlyWeather hour = hourlyList.get(i);

                Integer pop = hour.getPrecipitationPct();

                if(hour.hasDateGMT()) {
                    if (!DateUtil.isSameDay(timeZone, currentTime, hour.getDateGMTAsTime())) {
                        break;
                    }

                    if (pop == null || pop < 30) {
                        noPrecipHours++;
                    } else {
                        final Integer skyCode = hour.getSky();
                        if (skyCode != null) {
                            final String hourlyPrecipType = hour.getPrecipType();

                            if (PrecipUtils.isRainForHomescreen(skyCode) || "rain".equals(hourlyPrecipType)) {
                                rainyHours++;

                                // firstRainy records whether the earliest precipitation hour was
                                // rain; getPlusThreeTile uses it to break a rain/snow tie.
                                if (!firstPrecipFound) {
                                    firstRainy = true;
                                    firstPrecipFound = true;
                                }
                            } else if (PrecipUtils.isSnowForHomescreen(skyCode) || "snow".equals(hourlyPrecipType)) {
                                snowyHours++;

                                // Snow first leaves firstRainy false, and later rain can't set it
                                // because firstPrecipFound is already true.
                                if (!firstPrecipFound) {
                                    firstPrecipFound = true;
                                }
                            } else {
                                noPrecipHours++;
                            }

                        } else {
                            noPrecipHours++;
                        }
                    }
                }
            }

            todayTonightTile = getTodayTonightTile(currentLocation, rainyHours, snowyHours, noPrecipHours, firstRainy);

        } else {
            todayTonightTile = null;
        }

        return todayTonightTile;
    }

    @Nullable
    private PlusThreeTile getTodayTonightTile(SavedLocation currentLocation, int rainyHours, int snowyHours, int noPrecipHours, boolean firstRainy) {
        final PlusThreeTile tile;

        final TimeOfDay currentTimeOfDay = getTimeOfDay(System.currentTimeMillis(), currentLocation.getGmtDiff());
        if (currentTimeOfDay.getHours() <= 15 && currentTimeOfDay.getHours() >= 6) {
            tile = getTodayTile(rainyHours, snowyHours, noPrecipHours, firstRainy);
        } else {
            tile = getTonightTile(rainyHours, snowyHours, noPrecipHours, firstRainy);
        }
        return tile;
    }

    @CheckResult @Nullable
    private PlusThreeTile getTonightTile(int rainyHours, int snowyHours, int noPrecipHours, boolean firstRainy) {
        final String startText = resources.getString(R.string.no_significant_change_tonight);
        return getPlusThreeTile(rainyHours, snowyHours, noPrecipHours, firstRainy, startText);
    }

    @CheckResult @Nullable
    private PlusThreeTile getTodayTile(int rainyHours, int snowyHours, int noPrecipHours, boolean firstRainy) {
        final String startText = resources.getString(R.string.no_significant_change_today);
        return getPlusThreeTile(rainyHours, snowyHours, noPrecipHours, firstRainy, startText);
    }

    @Nullable @CheckResult
    private PlusThreeTile getPlusThreeTile(final int rainyHours, final int snowyHours, final int noPrecipHours, final boolean firstRainy, final String startText) {
        final PlusThreeTile tile;
        final String endText;
        final int imageId;

        if (rainyHours > snowyHours && rainyHours > noPrecipHours) { // most likely rain
            imageId = R.drawable.ic_rain_outline_blue;
            endText = resources.getString(R.string.timeperiod_rain);

        } else if (snowyHours > rainyHours && snowyHours > noPrecipHours) { //most likely snow
            imageId = R.drawable.ic_snow_outline_blue;
            endText = resources.getString(R.string.timeperiod_snow);

        } else if (rainyHours == snowyHours && rainyHours + snowyHours > noPrecipHours){ // tie
            if (firstRainy) {
                imageId = R.drawable.ic_rain_outline_blue;
                endText = resources.getString(R.string.timeperiod_rain);
            } else {
                imageId = R.drawable.ic_snow_outline_blue;
                endText = resources.getString(R.string.timeperiod_snow);
            }
        } else {
            return null;
        }

        tile = new PlusThreeTile(imageId, startText, endText);
        return tile;
    }

    /**
     * Without includeIfSameAsActual the tile appears only when feels-like and actual differ by at
     * least 3°F. Example: actual 70 and feels-like 72 give null on the strict call, but the forced
     * call gives a tile with the warmer icon. A null temperature gives null either way.
     */
    PlusThreeTile getFeelsLikeTile(CurrentWeatherFacade currentData, boolean includeIfSameAsActual) {
        final Integer tempFahrenheit = currentData.getFeelsLikeFahrenheit();
        final Integer currentTempFahrenheit = currentData.getCurrentTempFahrenheit();
        final PlusThreeTile feelsLikeTile;
        if (currentTempFahrenheit != null && tempFahrenheit != null && (includeIfSameAsActual || (Math.abs(currentTempFahrenheit - tempFahrenheit) >= 3))) {
            @DrawableRes int resId = getFeelsLikeImageId(tempFahrenheit, currentTempFahrenheit);

            feelsLikeTile = new PlusThreeTile(
                    resId,
                    resources.getString(R.string.current_temp_feels_like),
                    currentData.getFeelsLikeTemp().formatShort()
            );
        } else {
            feelsLikeTile = null;
        }
        return feelsLikeTile;
    }

    /**
     * Lower-thermometer icon when it feels colder, upper one when warmer, no-change icon when they
     * are equal or either is null.
     */
    public static @DrawableRes int getFeelsLikeImageId(Integer tempFahrenheit, Integer currentTempFahrenheit) {
        @DrawableRes final int resId;
        if (tempFahrenheit == null || currentTempFahrenheit == null) {
            resId = R.drawable.ic_indicator_nochange;
        } else if (tempFahrenheit < currentTempFahrenheit) {
            resId = R.drawable.ic_today_thermometer_min;
        } else if (tempFahrenheit > currentTempFahrenheit) {
            resId = R.drawable.ic_today_thermometer_max;
        } else {
            resId = R.drawable.ic_indicator_nochange;
        }
        return resId;
    }
    /**
     * Shows the next sunrise or sunset if it comes within 12 hours. When today's times yield no
     * upcoming event, tomorrow's daily entry at index 1 is tried and its formatted times replace
     * today's.
     */
    PlusThreeTile getSunriseSunsetTile(CurrentWeatherFacade currentData, DailyWeatherFacade dailyData) {
        if (currentData.getSavedLocation() == null) {
            return null;
        }
        final PlusThreeTile sunRiseSetTile;

        final long secondsSinceEpoch = System.currentTimeMillis();
        final Long sunriseDateTime = currentData.getSunriseMs();
        final Long sunsetDateTime = currentData.getSunsetMs();
        String sunsetTemp = currentData.getSunset();
        String sunriseTemp = currentData.getSunrise();

        // FacadeUtils.nextSunEvent picks which event comes next and how far off it is from the two
        // timestamps and the current time in milliseconds.
        FacadeUtils.SunEventInfo sunEventInfo = FacadeUtils.nextSunEvent(sunriseDateTime, sunsetDateTime, secondsSinceEpoch);

        if (sunEventInfo.what == FacadeUtils.SunEvent.NONE && dailyData != null && dailyData.dailyWeatherList.size() > 1) {
            final DailyWeather nextDailyWeather = dailyData.dailyWeatherList.get(1);
            if (nextDailyWeather != null) {
                sunEventInfo = FacadeUtils.nextSunEvent(nextDailyWeather.getSunriseMs(), nextDailyWeather.getSunsetMs(), secondsSinceEpoch);
                sunsetTemp = nextDailyWeather.getSunset();
                sunriseTemp = nextDailyWeather.getSunrise();
            }

        }
        // An event 12 hours or more away gives no tile, and NONE gives none in any case. Example:
        // sunset 5 hours away yields a sunset tile with its formatted time.
        if (sunEventInfo.howLongFromNowMs < TimeUnit.HOURS.toMillis(12L)) {
            switch (sunEventInfo.what) {
                case SUNRISE:
                    sunRiseSetTile = new PlusThreeTile(
                            R.drawable.ic_today_sunrise_sunset,
                            resources.getString(R.string.today_sunrise_text),
                            sunriseTemp
                    );
                    break;

                case SUNSET:
                    sunRiseSetTile = new PlusThreeTile(
                            R.drawable.ic_today_sunrise_sunset,
                            resources.getString(R.string.today_sunset_text),
                            sunsetTemp
                    );
                    break;

                case NONE:
                default:
                    sunRiseSetTile = null;
                    break;
            }
        } else {
            sunRiseSetTile = null;
        }
        return sunRiseSetTile;
    }

    /**
     * Shows tomorrow's forecast (daily index 1) only when the first hourly entry's local hour is
     * 18 or later. A chance under 10% shows the headline; otherwise rain or snow with the
     * formatted amount. Any other type, a missing sky code or no entry for tomorrow gives null.
     */
    PlusThreeTile getTomorrowForecastTile(DailyWeatherFacade dailyData, SavedLocation currentLocation, HourlyWeatherFacade hourlyData) {
        if (currentLocation == null || dailyData == null || hourlyData == null) {
            return null;
        }

        final PlusThreeTile tomorrowTile;

        // getNextHourOfDay returns -1 without a dated first hour, which never passes this test, so
        // no tile.
        if (getNextHourOfDay(hourlyData) > 17) {
            if (dailyData.dailyWeatherList.size() > 1) {
                DailyWeather tomorrow = dailyData.dailyWeatherList.get(1);
                Integer skyCode = tomorrow.getIcon();

                if (skyCode != null) {
                    final String tomorrowText = resources.getString(R.string.today_tomorrow);
                    final Integer pop = tomorrow.getPrecipitationInt();

                    // A null chance skips this branch and falls through to the rain and snow
                    // checks.
                    if (pop != null && pop < 10) {
                        tomorrowTile = new PlusThreeTile(R.drawable.ic_today_clear_night, tomorrowText, tomorrow.getHeadline());
                    } else if (PrecipUtils.isRainForHomescreen(skyCode) || "rain".equals(tomorrow.getDayPrecipType())) {
                        tomorrowTile = new PlusThreeTile(R.drawable.ic_today_clear_night, tomorrowText, resources.getString(R.string.today_rain) + " " + tomorrow.getPrecipitation().format());
                    } else if (PrecipUtils.isSnowForHomescreen(skyCode) || "snow".equals(tomorrow.getDayPrecipType())) {
                        tomorrowTile = new PlusThreeTile(R.drawable.ic_today_clear_night, tomorrowText, resources.getString(R.string.today_snow) + " " + tomorrow.getPrecipitation().format());
                    } else {
                        tomorrowTile = null;
                    }
                } else {
                    tomorrowTile = null;
                }
            } else {
                tomorrowTile = null;
            }
        } else {
            tomorrowTile = null;
        }

        return tomorrowTile;
    }

    /**
     * Builds a Calendar in a "GMT" plus offset zone so TimeOfDay reports the local hour at that
     * instant.
     */
    private TimeOfDay getTimeOfDay(long millis, String timeZoneOffsetFromGmt) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + timeZoneOffsetFromGmt));
        calendar.setTimeInMillis(millis);
        return TimeOfDay.builderFor(calendar).build();
    }

    private TimeOfDay getTimeOfDay(long millis, int gmtDiff) {
        return getTimeOfDay(millis, (gmtDiff > 0 ? "+" : "") + gmtDiff);
    }

    /**
     * Reads the unfiltered hourlyWeatherList, unlike the other scans, and uses the first hour's
     * own time offset rather than the location's.
     */
    private int getNextHourOfDay(HourlyWeatherFacade hourlyData) {
        final List<HourlyWeather> hourlyWeatherList = hourlyData.hourlyWeatherList;
        @Nullable
        final HourlyWeather firstHour = hourlyWeatherList.isEmpty() ? null : hourlyWeatherList.get(0);

        int nextHour = -1;
        if (firstHour != null && firstHour.hasDateGMT()) {
            final String timeOffset = firstHour.getTimeOffset();
            TimeOfDay timeOfDay = getTimeOfDay(firstHour.getDateGMTAsTime(), timeOffset);
            nextHour = timeOfDay.getHours();
        }
        return nextHour;
    }
}
