/*
 * Decides whether to show a severe thunderstorm tile from the day and night thunder values of the
 * daily forecast, and labels it. A first pass looks at the first two days in the morning, or the
 * first three otherwise, and takes the first day whose highest thunder value lies between the
 * floor and 5. It then asks shouldCreateTile and fixes how many half-day periods to scan. A second
 * pass walks those periods and labels the first one that reaches the floor, and getTile picks the
 * end text from its value.
 */
package com.weather.alps.front.today.plusthree;

import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.weather.alps.facade.DailyWeather;
import com.weather.alps.facade.DailyWeatherFacade;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.date.DateUtils;

import java.util.List;

public final class SevereWeatherStormTileFactory {

    private final Resources resources;

    public SevereWeatherStormTileFactory(final Resources resources) {
        this.resources = resources;
    }

    /**
     * showMediumAndHigh lowers the floor from 4 to 3.
     */
    public PlusThreeTile getSevereWeatherStormTile(@Nullable final DailyWeatherFacade dailyWeatherFacade, @Nullable final SavedLocation location, final boolean showMediumAndHigh) {
        String startText = "";
        boolean createTile = false;
        DailyWeather dailyWeather;
        // A null dailyWeatherFacade yields no tile.
        if (dailyWeatherFacade == null) {
            return null;
        }
        final List<DailyWeather> dailyWeatherList = dailyWeatherFacade.dailyWeatherList;
        dailyWeather = (dailyWeatherList.isEmpty()) ? null : dailyWeatherList.get(0);
        if (dailyWeather == null || dailyWeatherFacade.dailyWeatherList.size() <= 0) {
            return null;  // There is nothing to report for the future.
        } else {
            final boolean isMorning = dailyWeather.isValidMorning();
            // The periods start with today's day part in the morning and with today's night part
            // otherwise.
            boolean isDayTime = isMorning;
            // Check if need to create severe tile
            int maximumNumberOfRecordsToBeIterated = 0;
            int tempDaysToShow = isMorning ? 1 : 2;
            for (int dayCount = 0; dayCount <= tempDaysToShow; dayCount++) {
                if (dayCount < dailyWeatherList.size()) {
                    dailyWeather = dailyWeatherList.get(dayCount);
                    final int maxThunderValue = getHighestThunderEnum(dailyWeather, dayCount);
                    final int floor;
                    if (showMediumAndHigh == true) {
                        floor = 3;
                    } else {
                        floor = 4;
                    }
                    final int ceiling = 5;
                    // The pass breaks at the first day in range whether or not shouldCreateTile
                    // accepts it, so later days are not tried.
                    if (maxThunderValue >= floor && maxThunderValue <= ceiling) {
                        maximumNumberOfRecordsToBeIterated = calculateNumberOfRecordsToBeIterated(isMorning, dayCount, maxThunderValue);
                        // Now check should create tile or not
                        createTile = shouldCreateTile(isMorning, showMediumAndHigh, maxThunderValue, dayCount, dailyWeather);
                        if (createTile) {
                            maximumNumberOfRecordsToBeIterated = calculateNumberOfRecordsToBeIterated(isMorning, dayCount, maxThunderValue);
                        }
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!createTile) {
                return null;
            }

            // Report either for today/tonight/tomorrow/the day after
            int thunderEnum = 0;
            int listOfDailyWeathers = 0;
            for (int index = 0; index < maximumNumberOfRecordsToBeIterated; index++) {
                if (dailyWeatherList.size() < maximumNumberOfRecordsToBeIterated) {
                    break;
                }
                dailyWeather = dailyWeatherList.get(listOfDailyWeathers);
                if (dailyWeather != null) {
                    final Integer dayThunder = (dailyWeather.getDayThunderEnum() == null) ? 0 : dailyWeather.getDayThunderEnum();
                    final Integer nightThunder = (dailyWeather.getNightThunderEnum() == null) ? 0 : dailyWeather.getNightThunderEnum();
                    // listOfDailyWeathers advances only after a night period. The walk goes day 0,
                    // night 0, day 1 and so on in the morning, or night 0, day 1, night 1 and so
                    // on otherwise.
                    thunderEnum = isDayTime ? dayThunder : nightThunder;
                    if (thunderEnum > 0 && thunderEnum >= (showMediumAndHigh ? 3 : 4)) {
                        // Index 2 is labelled with DateUtils.getAbvDay of its forecast date, and
                        // index 1 with the string the tomorrow tile uses as its prefix. Index 0
                        // gets the entry's day or night title, or empty text when that title is
                        // null.
                        if (listOfDailyWeathers == 2 && dailyWeather.getForecastDate() != null) {
                            startText = DateUtils.getAbvDay(dailyWeather.getForecastDate(), dailyWeather.getSunriseTimeOffset());
                        } else if (listOfDailyWeathers == 1) {
                            startText = resources.getString(2131755248);
                        } else {
                            startText = isDayTime ? dailyWeatherList.get(listOfDailyWeathers).getDayTitle() : dailyWeatherList.get(listOfDailyWeathers).getNightTitle();
                            startText = startText == null ? "" : startText;
                        }
                        break;
                    } else {
                        if (!isDayTime) {
                            listOfDailyWeathers++;
                        }
                        isDayTime = !isDayTime;
                    }
                }
            }
            return getTile(startText, thunderEnum);
        }
    }

    /**
     * Highest thunder number of the day and night parts of a day; for the third day only the day part counts.
     *
     * @param dayCount index of the day in the daily forecast list
     */
    private int getHighestThunderEnum(final DailyWeather dailyWeather, final int dayCount) {
        // When the day value is null the night value is used on any day, including the third.
        // Example: day 2 and night 4 give 4, day null and night 3 give 3, and both null give 0.
        int maxThunder = 0;
        if (dailyWeather.getDayThunderEnum() == null) {
            if (dailyWeather.getNightThunderEnum() != null) {
                maxThunder = dailyWeather.getNightThunderEnum();
            }
        } else {
            if (dayCount == 2) {
                maxThunder = dailyWeather.getDayThunderEnum();
            } else {
                maxThunder =
                        Math.max(dailyWeather.getDayThunderEnum(), dailyWeather.getNightThunderEnum() != null ? dailyWeather.getNightThunderEnum() : 0);
            }
        }
        return maxThunder;
    }

    /**
     * Whether a severe thunderstorm tile should be created for the given thunder number and day.
     */
    boolean shouldCreateTile(boolean isMorning, boolean showMediumAndHigh, int maxThunder, int dayCount, DailyWeather dailyWeather) {
        // A value of 3 is rejected for day 1 in the morning and for day 2 at any time. It is also
        // rejected for day 1 outside the morning when that day's value is set and differs from 3,
        // meaning the 3 came from the night part. Values 4 and 5 pass on any day.
        boolean status = true;
        if (maxThunder == 3) {
            if (isMorning && dayCount == 1) {
                return false;
            } else if (!isMorning && dayCount == 1 && dailyWeather.getDayThunderEnum() != null && dailyWeather.getDayThunderEnum() != maxThunder) {
                return false;
            } else if (dayCount == 2) {
                return false;
            }
        }
        if (maxThunder >= 3 && maxThunder <= 5) {
            status = true;
        } else {
            status = false;
        }
        return status;
    }

    private PlusThreeTile getTile(String startText, int thunderEnum) {
        // Values 4 and 5 get their own end strings, and every other value keeps the default; the
        // image id is the same for all.
        int endTextId = 2131755244;
        switch (thunderEnum) {
            case 4:
                endTextId = 2131755243;
                break;
            case 5:
                endTextId = 2131755238;
                break;
        }
        return new PlusThreeTile(2131230897, startText, resources.getString(endTextId));
    }

    /**
     * Find number of records which need to be iterated
     */
    private int calculateNumberOfRecordsToBeIterated(boolean isMorning, int dayCount, int thunderEnum) {
        // Returns how many half-day periods the second pass may scan. A value of 3 gives 2 in the
        // morning and 3 otherwise. Higher values give 3 for day 0, 3 for day 1 outside the
        // morning, 4 for day 1 in the morning, and 5 for later days. Example: a value of 5 on day
        // 2 outside the morning scans night 0 through night 2.
        if (thunderEnum == 3) {
            return isMorning ? 2 : 3;
        } else
            return (!isMorning && dayCount == 1) || dayCount == 0 ? 3 : ((!isMorning && dayCount > 1) ? 5 : 4);
    }
}
