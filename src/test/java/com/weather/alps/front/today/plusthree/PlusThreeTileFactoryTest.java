/*
 * Tests PlusThreeTileFactory's choice of tiles on facades that Gson builds from short JSON
 * strings, so each case gives only the fields it needs. placeAt picks a time zone where the local
 * hour is the one a case needs, which makes the time-of-day rules testable at any real time. hours
 * builds hourly entries from the current GMT hour on, with that zone's offset; days and current
 * wrap daily and current fields. Each case checks a tile's image, start text and end text, or gets
 * null when no tile applies.
 */
package com.weather.alps.front.today.plusthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.weather.alps.R;
import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.facade.DailyWeatherFacade;
import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.TestTwcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The tiles' rules, on facades written in the form the data store keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class PlusThreeTileFactoryTest {

    /**
     * Gson's fromJson reads leniently and fills fields by name, so the unquoted keys and values in
     * the strings below parse, and the keys must match the facades' field names.
     */
    private static final Gson GSON = new Gson();
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * The application's resources supply the real strings the tiles show, such as "Today".
     */
    private final PlusThreeTileFactory factory = new PlusThreeTileFactory(RuntimeEnvironment.getApplication().getResources());

    /**
     * @return a place where it is now that hour of the day (its zone a whole number of hours from GMT)
     */
    private static SavedLocation placeAt(final int hour) {
        // Gives the hour difference from UTC in the range -12 to 11. For example, with UTC at 3
        // and hour 12 wanted: floorMod(12 - 3 + 12, 24) - 12 = 9.
        final int diff = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // Etc/GMT names invert the sign, so a place 9 hours ahead of UTC is Etc/GMT-9, and a
        // difference of 0 gives Etc/GMT+0.
        return new SavedLocation(1, 2, "Here", null, null, null, null, null, "Etc/GMT" + (diff > 0 ? "-" : "+") + Math.abs(diff));
    }

    /**
     * @param hours from the current one on, each "chance type sky", e.g. "60 rain 11"
     */
    private static HourlyWeatherFacade hours(final SavedLocation place, final String... hours) {
        // Rounds the current time down to the start of the hour; entry i starts i hours later.
        final long start = System.currentTimeMillis() / HOUR * HOUR;
        final StringBuilder list = new StringBuilder();
        for (int i = 0; i < hours.length; i++) {
            final String[] hour = hours[i].split(" ");
            // %+03d00 turns a difference of 9 into +0900 and -2 into -0200. A type of null becomes
            // a JSON null, and only the first entry is written without a leading comma.
            list.append(String.format(Locale.US, "%s{dateGmt:%d,timeOffset:'%+03d00',precipitationPct:%s,precipType:%s,sky:%s}",
                    i == 0 ? "" : ",", start + i * HOUR, place.getGmtDiff(), hour[0], hour[1], hour[2]));
        }
        return GSON.fromJson("{hourlyWeatherList:[" + list + "]}", HourlyWeatherFacade.class);
    }

    /**
     * @param days each "{day:{...},night:{...}}" with the DailyWeather fields
     */
    private static DailyWeatherFacade days(final String... days) {
        return GSON.fromJson("{dailyWeatherList:[" + String.join(",", days) + "]}", DailyWeatherFacade.class);
    }

    private static CurrentWeatherFacade current(final SavedLocation place, final String fields) {
        // The place is serialized into the savedLocation field, so the facade carries its zone.
        return GSON.fromJson("{savedLocation:" + GSON.toJson(place) + "," + fields + "}", CurrentWeatherFacade.class);
    }

    private static void assertTile(final int image, final String start, final String end, final PlusThreeTile tile) {
        assertEquals(image, tile.getImageId());
        assertEquals(start, tile.getStartText());
        assertEquals(end, tile.getEndText());
    }

    @Test
    public void severeStormTileNamesTheFirstHalfDayAtTheLevelAsked() {
        // Thunder levels 5, 4 and 3 give the extreme, high and plain storm-risk texts in the cases
        // below.
        final SavedLocation place = placeAt(12);
        // five days, as the data has them
        final String calm = "{day:{icon:30,thunderEnum:0},night:{thunderEnum:0}}";
        // in the morning: today's day part; a medium risk only when medium ones are asked for
        assertTile(R.drawable.plus_three_severe_storm, "Today", "Extreme storm risk",
                factory.getSevereThunderStormTile(days("{day:{title:Today,icon:4,thunderEnum:5},night:{thunderEnum:0}}", calm, calm, calm, calm), place, true));
        final DailyWeatherFacade medium = days("{day:{title:Today,icon:4,thunderEnum:3},night:{thunderEnum:0}}", calm, calm, calm, calm);
        assertTile(R.drawable.plus_three_severe_storm, "Today", "Storm risk", factory.getSevereThunderStormTile(medium, place, true));
        // With the last argument false, a level-3 risk gives no tile.
        assertNull(factory.getSevereThunderStormTile(medium, place, false));
        // tomorrow's day part
        assertTile(R.drawable.plus_three_severe_storm, "Tomorrow", "High storm risk",
                factory.getSevereThunderStormTile(days(calm, "{day:{icon:4,thunderEnum:4},night:{thunderEnum:0}}", calm, calm, calm), place, false));
        // late in the day (no day part left): tonight
        assertTile(R.drawable.plus_three_severe_storm, "Tonight", "High storm risk",
                factory.getSevereThunderStormTile(days("{day:{},night:{title:Tonight,thunderEnum:4}}", calm, calm, calm, calm), place, true));
        // Five calm days give no tile, and so does an empty list.
        assertNull(factory.getSevereThunderStormTile(days(calm, calm, calm, calm, calm), place, true));
        assertNull(factory.getSevereThunderStormTile(days(), place, true));
    }

    @Test
    public void precipitationTileFollowsTheFirstHourTodayWithAChance() {
        final SavedLocation morning = placeAt(6);
        // The 10% first hour does not count as a chance, but the 45% second hour does, so the tile
        // names that hour.
        final HourlyWeatherFacade possibleRain = hours(morning, "10 rain 11", "45 rain 11", "80 snow 16");
        assertTile(R.drawable.plus_three_rain, "Chance of rain at", possibleRain.hourlyWeatherList.get(1).getFormattedHour(),
                factory.getSignificantChangeTileFromHourlyData(morning, possibleRain));
        // With no type given, the 70% hour is still called snow from its sky value, and 70% is
        // worded as likely.
        final HourlyWeatherFacade likelySnow = hours(morning, "70 null 16");
        assertTile(R.drawable.plus_three_snow, "Snow likely at", likelySnow.hourlyWeatherList.get(0).getFormattedHour(),
                factory.getSignificantChangeTileFromHourlyData(morning, likelySnow));
        // the first hour with a chance decides, even when it is neither rain nor snow
        assertNull(factory.getSignificantChangeTileFromHourlyData(morning, hours(morning, "70 null 26", "80 rain 11")));
        // a chance only after midnight is not today's
        final SavedLocation lateEvening = placeAt(23);
        // At 23 local time the second entry falls after midnight, so its 80% chance gives no tile.
        assertNull(factory.getSignificantChangeTileFromHourlyData(lateEvening, hours(lateEvening, "10 rain 11", "80 rain 11")));
    }

    @Test
    public void todayOrTonightTileNamesTheMostFrequentPrecipitationOfTwelveHours() {
        // Twelve hours: five rain, three snow and four dry, so rain is the most frequent.
        final String[] rainy = {"60 rain 11", "60 rain 11", "60 rain 11", "60 rain 11", "60 rain 11", "60 snow 16", "60 snow 16",
                "60 snow 16", "10 null 26", "10 null 26", "10 null 26", "10 null 26"};
        final SavedLocation day = placeAt(10);
        assertTile(R.drawable.plus_three_rain, "Today", "rain", factory.getNoSignificantChangeTile(hours(day, rainy), current(day, "empty:false")));
        final SavedLocation evening = placeAt(20);
        // The same hours at 20 local time are labelled Tonight instead of Today.
        assertTile(R.drawable.plus_three_rain, "Tonight", "rain", factory.getNoSignificantChangeTile(hours(evening, rainy), current(evening, "empty:false")));
        // a tie of rain and snow goes to the one seen first
        final String[] tie = {"60 snow 16", "60 snow 16", "60 snow 16", "60 snow 16", "60 rain 11", "60 rain 11", "60 rain 11",
                "60 rain 11", "10 null 26", "10 null 26", "10 null 26", "10 null 26"};
        // Four snow hours then four rain hours: snow wins because it comes first.
        assertTile(R.drawable.plus_three_snow, "Today", "snow", factory.getNoSignificantChangeTile(hours(day, tie), current(day, "empty:false")));
        // mostly dry, or fewer than twelve hours: none
        tie[0] = tie[1] = "10 null 26";
        assertNull(factory.getNoSignificantChangeTile(hours(day, tie), current(day, "empty:false")));
        // A single hour is fewer than twelve, so there is no tile.
        assertNull(factory.getNoSignificantChangeTile(hours(day, "60 rain 11"), current(day, "empty:false")));
    }

    @Test
    public void feelsLikeTileWhenThreeDegreesApartOrForced() {
        final SavedLocation place = placeAt(12);
        // The two temperatures are 2 degrees apart, under the 3-degree gap, so a tile appears only
        // when forced.
        final CurrentWeatherFacade close = current(place, "currentTemp:{value:70,unitType:ENGLISH},feelsLikeTemp:{value:72,unitType:ENGLISH}");
        assertNull(factory.getFeelsLikeTile(close, false));
        assertTile(R.drawable.plus_three_feels_warmer, "Feels like", "72°", factory.getFeelsLikeTile(close, true));
        // Celsius compared in Fahrenheit: 21 °C is 70 °F, 19 °C is 66 °F
        assertTile(R.drawable.plus_three_feels_colder, "Feels like", "19°",
                factory.getFeelsLikeTile(current(place, "currentTemp:{value:21,unitType:METRIC},feelsLikeTemp:{value:19,unitType:METRIC}"), false));
        // A feels-like value with no number gives no tile, even when forced.
        assertNull(factory.getFeelsLikeTile(current(place, "currentTemp:{value:70,unitType:ENGLISH},feelsLikeTemp:{unitType:ENGLISH}"), true));
        // Equal temperatures select the no-change image.
        assertEquals(R.drawable.plus_three_no_change, PlusThreeTileFactory.getFeelsLikeImageId(70, 70));
    }

    @Test
    public void sunTileForTheNextSunriseOrSunsetWithinTwelveHours() {
        final SavedLocation place = placeAt(12);
        final long now = System.currentTimeMillis();
        // Sunrise is 2 hours away, within twelve, so the tile shows the facade's formatted
        // sunrise.
        final CurrentWeatherFacade beforeSunrise = current(place, String.format(Locale.US, "sunriseMs:%d,sunsetMs:%d,sunTimeOffset:'+0000'", now + 2 * HOUR, now + 14 * HOUR));
        assertTile(R.drawable.plus_three_sunrise_sunset, "Sunrise", beforeSunrise.getSunrise(), factory.getSunriseSunsetTile(beforeSunrise, null));
        // Sunrise has passed and sunset is 13 hours away, beyond twelve, so there is no tile.
        assertNull(factory.getSunriseSunsetTile(current(place, String.format(Locale.US, "sunriseMs:%d,sunsetMs:%d", now - HOUR, now + 13 * HOUR)), null));
        // today's both past: tomorrow's sunrise
        final DailyWeatherFacade tomorrow = days("{}", String.format(Locale.US, "{sunriseMs:%d,sunsetMs:%d,sunriseTimeOffset:'+0000'}", now + 9 * HOUR, now + 23 * HOUR));
        assertTile(R.drawable.plus_three_sunrise_sunset, "Sunrise", tomorrow.dailyWeatherList.get(1).getSunrise(),
                factory.getSunriseSunsetTile(current(place, String.format(Locale.US, "sunriseMs:%d,sunsetMs:%d", now - 10 * HOUR, now - HOUR)), tomorrow));
    }

    @Test
    public void tomorrowTileAfterFivePmWithTheHeadlineOrThePrecipitation() {
        final SavedLocation evening = placeAt(20);
        final HourlyWeatherFacade hours = hours(evening, "10 rain 11");
        // At 20 local time, past five, a 5% chance shows the day's phrase.
        assertTile(R.drawable.plus_three_tomorrow, "Tomorrow", "Sunny",
                factory.getTomorrowForecastTile(days("{}", "{day:{icon:32,phrase:Sunny,precipitationPct:5},night:{}}"), evening, hours));
        // A 60% chance with no phrase shows the precipitation word and percentage, here Rain from
        // sky value 11.
        assertTile(R.drawable.plus_three_tomorrow, "Tomorrow", "Rain 60%",
                factory.getTomorrowForecastTile(days("{}", "{day:{icon:11,precipitationPct:60},night:{}}"), evening, hours));
        assertTile(R.drawable.plus_three_tomorrow, "Tomorrow", "Snow 40%",
                factory.getTomorrowForecastTile(days("{}", "{day:{icon:26,precipitationPct:40,precipType:snow},night:{}}"), evening, hours));
        // The same 40% entry without precipType snow gives no tile.
        assertNull(factory.getTomorrowForecastTile(days("{}", "{day:{icon:26,precipitationPct:40},night:{}}"), evening, hours));
        final SavedLocation morning = placeAt(10);
        // At 10 local time, before five, there is no tomorrow tile.
        assertNull(factory.getTomorrowForecastTile(days("{}", "{day:{icon:32,phrase:Sunny,precipitationPct:5},night:{}}"), morning, hours(morning, "10 rain 11")));
    }
}
