/*
 * Builds the candidate tiles from current, daily and hourly forecast data; each method returns a
 * PlusThreeTile, or null when its condition is not met. Severe storm tiles are handed to
 * SevereWeatherStormTileFactory. The precipitation tiles scan today's hourly entries in the saved
 * location's GMT offset, while the feels-like, sun event and tomorrow tiles read current and daily
 * data. Text comes from the Resources given to the constructor. The time-dependent methods read
 * the system clock on each call, so results change with the time of day.
 */
package com.weather.alps.front.today.plusthree;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.facade.DailyWeather;
import com.weather.alps.facade.DailyWeatherFacade;
import com.weather.alps.facade.FacadeUtils;
import com.weather.alps.facade.HourlyWeather;
import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.date.DateUtils;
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

    public PlusThreeTileFactory(final Resources resources) {
        this.resources = resources;
    }

    /**
     * Returns null for a missing location, a missing facade or an empty daily list. Otherwise a
     * new SevereWeatherStormTileFactory sharing these Resources decides.
     */
    @Nullable
    PlusThreeTile getSevereThunderStormTile(@Nullable final DailyWeatherFacade dailyWeatherFacade, @Nullable final SavedLocation location, final boolean showMediumAndHigh) {
        if (location == null || dailyWeatherFacade == null || dailyWeatherFacade.dailyWeatherList.isEmpty()) {
            return null;
        } else {
            final SevereWeatherStormTileFactory severeWeatherStormTileFactory = new SevereWeatherStormTileFactory(resources);
            return severeWeatherStormTileFactory.getSevereWeatherStormTile(dailyWeatherFacade, location, showMediumAndHigh);
        }
    }

    /**
     * Scans the filtered hourly list in order and lets the first hour of today with a
     * precipitation chance of at least 30 percent decide the tile. The scan stops at the first
     * hour without a GMT date or on another day. If the deciding hour is neither rain nor snow,
     * the helper gives null and later hours are not checked.
     */
    @Nullable
    PlusThreeTile getSignificantChangeTileFromHourlyData(@Nullable final SavedLocation location, @Nullable final HourlyWeatherFacade hourlyWeatherFacade) {

        if (location == null || hourlyWeatherFacade == null) {
            return null;
        }
        // A diff of 3 gives "+3", -5 gives "-5" and 0 gives "0".
        final String timeZoneOffset = (location.getGmtDiff() > 0 ? "+" : "") + location.getGmtDiff();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(new Date().getTime());
        // Today and each hour are formatted as yyyyMMdd in the same offset, so equal strings mean
        // the same local day.
        final String todayYyyyMMdd = TwcDateFormatter.formatyyyyMMdd(calendar.getTime(), timeZoneOffset);
        for (final HourlyWeather hourlyWeather : hourlyWeatherFacade.getFilteredHourlyList()) {
            if (!hourlyWeather.hasDateGmt()) {
                break;
            }
            calendar.setTimeInMillis(hourlyWeather.getDateGmtAsTime());
            final String currentYyyyMMdd = TwcDateFormatter.formatyyyyMMdd(calendar.getTime(), timeZoneOffset);
            if (!currentYyyyMMdd.equals(todayYyyyMMdd)) {
                break;
            }
            final Integer pop = hourlyWeather.getPrecipitationPct();
            if (pop != null) {
                // Example: 70 percent picks the likely tile, 45 percent the possible tile, and 20
                // percent moves on to the next hour.
                if (pop >= 60) {
                    return getLikelyPrecipitationSignificantTile(hourlyWeather);
                } else if (pop >= 30) {
                    return getPossiblePrecipitationSignificantTile(hourlyWeather);
                }
            }
        }
        return null;
    }

    /**
     * Rain is checked before snow, so an hour matching both gives a rain tile. A null sky value
     * gives no tile even when the precipitation type is set. The end text is the hour's formatted
     * time.
     */
    @Nullable
    private PlusThreeTile getLikelyPrecipitationSignificantTile(final HourlyWeather hourlyWeather) {
        final Integer sky = hourlyWeather.getSky();
        if (sky != null) {
            final String precipType = hourlyWeather.getPrecipType();
            if (PrecipUtils.isRainForHomescreen(sky) || "rain".equals(precipType)) {
                return new PlusThreeTile(2131230911, resources.getString(2131755241), hourlyWeather.getFormattedHour());
            } else if (PrecipUtils.isSnowForHomescreen(sky) || "snow".equals(precipType)) {
                return new PlusThreeTile(2131230942, resources.getString(2131755245), hourlyWeather.getFormattedHour());
            }
        }
        return null;
    }

    /**
     * Same as the likely tile except for the start text string.
     */
    @Nullable
    private PlusThreeTile getPossiblePrecipitationSignificantTile(final HourlyWeather hourlyWeather) {
        final Integer sky = hourlyWeather.getSky();
        if (sky != null) {
            String precipType = hourlyWeather.getPrecipType();
            if (PrecipUtils.isRainForHomescreen(sky) || "rain".equals(precipType)) {
                return new PlusThreeTile(2131230911, resources.getString(2131755242), hourlyWeather.getFormattedHour());
            } else if (PrecipUtils.isSnowForHomescreen(sky) || "snow".equals(hourlyWeather.getPrecipType())) {
                return new PlusThreeTile(2131230942, resources.getString(2131755246), hourlyWeather.getFormattedHour());
            }
        }
        return null;
    }

    /**
     * Summarizes today's precipitation from the first 12 filtered hourly entries and returns null
     * when fewer exist. Entries without a GMT date are skipped. The loop stops at the first entry
     * on another day in the location's GMT zone, so only today's hours are counted. An hour counts
     * as rain or snow only when its chance is at least 30 percent and its sky value is set; every
     * other counted hour adds to nothingCount.
     */
    @Nullable
    PlusThreeTile getNoSignificantChangeTile(@Nullable final HourlyWeatherFacade hourlyWeatherFacade, final CurrentWeatherFacade currentWeatherFacade) {
        final int array_size = 12;
        if (hourlyWeatherFacade == null) {
            return null;
        } else {
            final SavedLocation location = currentWeatherFacade.getSavedLocation();
            if (location == null) {
                return null;
            } else {
                List<HourlyWeather> hourlyWeatherList = hourlyWeatherFacade.getFilteredHourlyList();
                if (hourlyWeatherList.size() < array_size) {
                    return null;
                } else {
                    final int diff = location.getGmtDiff();
                    final String gmtString = "GMT" + (diff > 0 ? "+" : "") + diff;
                    final TimeZone tz = TimeZone.getTimeZone(gmtString);
                    final Date currDate = new Date();
                    final long timeMillis = currDate.getTime();
                    int rainCount = 0;
                    int snowCount = 0;
                    int nothingCount = 0;
                    // Records the type of the first precipitating hour, used only to break a tie
                    // between the rain and snow counts.
                    boolean foundPrecip = false;
                    boolean isRain = false;

                    for (int i = 0; i < array_size; i++) {
                        final HourlyWeather weather = hourlyWeatherList.get(i);
                        final Integer pop = weather.getPrecipitationPct();
                        if (!weather.hasDateGmt()) { continue; }
                        if (!DateUtils.isSameDay(tz, timeMillis, weather.getDateGmtAsTime())) {
                            break;
                        } else if (pop != null && pop >= 30) {
                            final Integer sky = weather.getSky();
                            if (sky != null) {
                                final String precipType = weather.getPrecipType();
                                if (PrecipUtils.isRainForHomescreen(sky) || "rain".equals(precipType)) {
                                    rainCount++;
                                    if (!foundPrecip) {
                                        foundPrecip = true;
                                        isRain = true;
                                    }
                                } else if (PrecipUtils.isSnowForHomescreen(sky) || "snow".equals(precipType)) {
                                    snowCount++;
                                    if (!foundPrecip) {
                                        foundPrecip = true;
                                        isRain = false;
                                    }
                                } else {
                                    nothingCount++;
                                }
                            } else {
                                nothingCount++;
                            }
                        } else {
                            nothingCount++;
                        }
                    }
                    return getTodayTonightTile(location, rainCount, snowCount, nothingCount, isRain);
                }
            }
        }
    }

    @Nullable
    private PlusThreeTile getTodayTonightTile(@NonNull final SavedLocation location, final int rainCount, final int snowCount, final int nothingCount, final boolean firstIsRain) {
        // The hour is taken in the location's GMT offset, not the device time zone.
        final TimeOfDay timeOfDay = getTimeOfDay(System.currentTimeMillis(), location.getGmtDiff());
        final int hour = timeOfDay.getHours();
        final PlusThreeTile tile;
        if (hour > 15 || hour < 6) {  // from 4pm until before 6am use the "Tonight" forecast
            tile = getTonightTile(rainCount, snowCount, nothingCount, firstIsRain);
        } else {
            tile = getTodayTile(rainCount, snowCount, nothingCount, firstIsRain);
        }
        return tile;
    }

    @Nullable
    private PlusThreeTile getTonightTile(final int rainCount, final int snowCount, final int nothingCount, final boolean firstIsRain) {
        return getPlusThreeTile(rainCount, snowCount, nothingCount, firstIsRain, resources.getString(2131755251));
    }

    @Nullable
    private PlusThreeTile getTodayTile(final int rainCount, final int snowCount, final int nothingCount, final boolean firstIsRain) {
        return getPlusThreeTile(rainCount, snowCount, nothingCount, firstIsRain, resources.getString(2131755247));
    }

    /**
     * Rain or snow wins when its count is strictly above both others. A rain and snow tie wins
     * when their sum beats nothingCount, and the first precipitating type then picks the tile.
     * Example: rain 3, snow 3 and nothing 4 give 6 over 4, so firstIsRain decides; rain 5, snow 1
     * and nothing 6 give null. With all counts zero the result is null, so firstIsRain matters
     * only after precipitation was found.
     */
    @Nullable
    private PlusThreeTile getPlusThreeTile(final int rainCount, final int snowCount, final int nothingCount, final boolean firstIsRain, final String prefix) {
        final String suffix;
        final int iconId;
        if (rainCount > snowCount && rainCount > nothingCount) {
            iconId = 2131230911;
            suffix = resources.getString(2131755239);
        } else if (snowCount > rainCount && snowCount > nothingCount) {
            iconId = 2131230942;
            suffix = resources.getString(2131755240);
        } else if (rainCount == snowCount && rainCount + snowCount > nothingCount) {
            if (firstIsRain) {
                iconId = 2131230911;
                suffix = resources.getString(2131755239);
            } else {
                iconId = 2131230942;
                suffix = resources.getString(2131755240);
            }
        } else {
            return null;
        }
        return new PlusThreeTile(iconId, prefix, suffix);
    }

    /**
     * Needs both Fahrenheit values and returns null when either is missing, even when forced.
     * Example: a current 50 and a feels-like 46 differ by 4, so a tile is built; 50 and 48 differ
     * by 2 and give a tile only when forced. The end text is the facade's short-formatted
     * feels-like temperature.
     */
    PlusThreeTile getFeelsLikeTile(@NonNull final CurrentWeatherFacade currentWeatherFacade, final boolean forceNotification) {
        final Integer feelsLikeTempF = currentWeatherFacade.getFeelsLikeFahrenheit();
        final Integer currentTemperatureF = currentWeatherFacade.getCurrentTempFahrenheit();
        PlusThreeTile plusThreeTile = null;
        if (currentTemperatureF != null && feelsLikeTempF != null) {
            if (forceNotification || Math.abs(currentTemperatureF - feelsLikeTempF) >= 3) {
                final int iconId = getFeelsLikeImageId(feelsLikeTempF, currentTemperatureF);
                plusThreeTile = new PlusThreeTile(iconId, resources.getString(2131755237), currentWeatherFacade.getFeelsLikeTemp().formatShort());
            }
        }
        return plusThreeTile;
    }

    /**
     * Picks one image id when feels-like is lower than the actual temperature, another when it is
     * higher, and a third when they are equal or either is null.
     */
    public static int getFeelsLikeImageId(final Integer feelsLikeTempF, final Integer currentTemperatureF) {
        if (feelsLikeTempF != null && currentTemperatureF != null) {
            if (feelsLikeTempF < currentTemperatureF) {
                return 2131230944;
            } else if (feelsLikeTempF > currentTemperatureF) {
                return 2131230945;
            }
        }
        return 2131230906;
    }

    /**
     * Shows the next sunrise or sunset only when it is less than 12 hours away. Otherwise it
     * returns null, as it also does for a missing location.
     */
    @Nullable
    PlusThreeTile getSunriseSunsetTile(@NonNull final CurrentWeatherFacade currentWeatherFacade, @Nullable final DailyWeatherFacade dailyWeatherFacade) {
        final SavedLocation location = currentWeatherFacade.getSavedLocation();
        if (location == null) {
            return null;
        } else {
            final long now = System.currentTimeMillis();
            Long sunriseTime = currentWeatherFacade.getSunriseMs();
            Long sunsetTime = currentWeatherFacade.getSunsetMs();
            String sunset = currentWeatherFacade.getSunset();
            String sunrise = currentWeatherFacade.getSunrise();
            FacadeUtils.SunEventInfo eventInfo = FacadeUtils.nextSunEvent(
                    sunriseTime, sunsetTime, now);
            // When the current data gives no upcoming event, the second daily entry supplies the
            // sun times and labels and a second lookup is made. All four values are replaced, so
            // the label matches the event.
            if (eventInfo.what == FacadeUtils.SunEvent.NONE && dailyWeatherFacade != null && dailyWeatherFacade.dailyWeatherList.size() > 1) {
                DailyWeather dailyWeather = dailyWeatherFacade.dailyWeatherList.get(1);
                if (dailyWeather != null) {
                    sunriseTime = dailyWeather.getSunriseMs();
                    sunsetTime = dailyWeather.getSunsetMs();
                    sunset = dailyWeather.getSunset();
                    sunrise = dailyWeather.getSunrise();
                    eventInfo = FacadeUtils.nextSunEvent(sunriseTime, sunsetTime, now);
                }
            }
            PlusThreeTile plusThreeTile = null;
            // Example: a sunset 3 hours away gives a tile whose end text is the sunset string, and
            // a sunrise 14 hours away gives null. NONE falls to the default branch and gives null.
            if (eventInfo.howLongFromNowMs < TimeUnit.HOURS.toMillis(12)) {
                final int iconId ;
                switch (eventInfo.what) {
                    case SUNRISE:
                        iconId = 2131230943;
                        plusThreeTile = new PlusThreeTile(iconId,
                                resources.getString(2131755385),
                                sunrise);
                        break;
                    case SUNSET:
                        iconId = 2131230943;
                        plusThreeTile = new PlusThreeTile(iconId,
                                resources.getString(2131755386),
                                sunset);
                        break;
                    default:
                        break;
                }
            }
            return plusThreeTile;
        }
    }

    /**
     * Uses the hour of the first unfiltered hourly entry. When that hour is past 17 and a second
     * daily entry with an icon exists, a tile for that entry is built.
     */
    @Nullable
    PlusThreeTile getTomorrowForecastTile(@Nullable final DailyWeatherFacade dailyWeatherFacade,
                                          @Nullable final SavedLocation location,
                                          @Nullable final HourlyWeatherFacade hourlyWeatherFacade) {
        final int timeForTomorrowForecast = 17;  // from 6pm on show the forecast for tomorrow

        if (location != null && dailyWeatherFacade != null && hourlyWeatherFacade != null) {
            final int hour = getNextHourOfDay(hourlyWeatherFacade);
            if (hour > timeForTomorrowForecast && dailyWeatherFacade.dailyWeatherList.size() > 1) {
                final DailyWeather tomorrow = dailyWeatherFacade.dailyWeatherList.get(1);
                final Integer iconCode = tomorrow.getIcon();
                if (iconCode != null) {
                    final String prefix = resources.getString(2131755248);
                    final PlusThreeTile tile;
                    final Integer precipitationAmount = tomorrow.getPrecipitationInt();

                    // Below 10 the headline is shown instead of an amount. A null amount skips
                    // this branch and falls to the rain and snow checks. Example: amount 40 with a
                    // rain icon code gives the rain string, a space and the formatted
                    // precipitation. An entry matching neither rain nor snow gives null.
                    if (precipitationAmount != null && precipitationAmount < 10) {
                        tile = new PlusThreeTile(2131230872, prefix, tomorrow.getHeadline());
                    } else if (PrecipUtils.isRainForHomescreen(iconCode) || "rain".equals(tomorrow.getDayPrecipType())) {
                        tile = new PlusThreeTile(2131230872, prefix, resources.getString(2131755249) + " " + tomorrow.getPrecipitation().format());
                    } else if (PrecipUtils.isSnowForHomescreen(iconCode) || "snow".equals(tomorrow.getDayPrecipType())) {
                        tile = new PlusThreeTile(2131230872, prefix, resources.getString(2131755250) + " " + tomorrow.getPrecipitation().format());
                    } else {
                        tile = null;
                    }
                    return tile;
                }
            }
        }
        return null;
    }

    private TimeOfDay getTimeOfDay(final long time, final String timeZoneOffset) {
        // Offsets become custom ids such as "GMT+3" or "GMT-5".
        final TimeZone timeZone = TimeZone.getTimeZone("GMT" + timeZoneOffset);
        final Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(time);
        return TimeOfDay.builderFor(calendar).build();
    }

    private TimeOfDay getTimeOfDay(final long time, final int timeZoneOffset) {
        // Only positive offsets need an added plus sign, since negative ones carry their own
        // minus.
        return getTimeOfDay(time, (timeZoneOffset > 0 ? "+" : "") + timeZoneOffset);
    }

    /**
     * Returns -1 for an empty list or an entry without a GMT date, which keeps the tomorrow tile
     * from showing. It reads hourlyWeatherList directly rather than the filtered list, and takes
     * the hour in that entry's own time offset.
     */
    private int getNextHourOfDay(final HourlyWeatherFacade hourlyWeatherFacade) {
        final List<HourlyWeather> hourlyForecastList = hourlyWeatherFacade.hourlyWeatherList;
        final HourlyWeather nextForecast = hourlyForecastList.isEmpty()
                ? null
                : hourlyForecastList.get(0);
        if (nextForecast != null && nextForecast.hasDateGmt()) {
            return getTimeOfDay(nextForecast.getDateGmtAsTime(), nextForecast.getTimeOffset()).getHours();
        } else {
            return -1;
        }
    }
}
