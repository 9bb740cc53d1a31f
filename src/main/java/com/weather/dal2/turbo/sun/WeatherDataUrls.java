/*
 * Builds the request URL for one aggregated weather call that asks for daily forecast, hourly
 * forecast and observation data together. A base URL is read from config, falling back to a
 * default, then joined with the semicolon-separated list of data verticals and a query template
 * holding four brace placeholders. buildTurboUrl then swaps each placeholder in turn for
 * coordinates, locale, unit code and API key. Each call re-reads config and rebuilds the template,
 * so calls share no state.
 */
package com.weather.dal2.turbo.sun;

import com.google.common.base.Joiner;
import com.weather.dal2.TwcDataServer;
import com.weather.dal2.config.DalConfig;
import com.weather.dal2.config.DalConfigManager;
import com.weather.dal2.locations.LocationUtils;
import com.weather.util.UnitType;
import com.weather.util.config.ConfigException;
import com.weather.util.device.LocaleUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Calendar;
import java.util.regex.Pattern;

public final class WeatherDataUrls {

    /**
     * Pattern.LITERAL makes the braces plain text rather than regex quantifier syntax, so each
     * pattern matches its placeholder exactly.
     */
    private static final Pattern LAT_LONG_PATTERN = Pattern.compile("{TURBO_LAT_LONG}", Pattern.LITERAL);
    private static final Pattern LANGUAGE_PATTERN = Pattern.compile("{TURBO_LANGUAGE}", Pattern.LITERAL);
    private static final Pattern UNIT_TYPE_PATTERN = Pattern.compile("{TURBO_UNIT_TYPE}", Pattern.LITERAL);
    private static final Pattern API_KEY_PATTERN = Pattern.compile("{TURBO_API_KEY}", Pattern.LITERAL);

    private static CharSequence getTurboAggregate() {
        // The default is assigned first so that a ConfigException still leaves a usable base URL
        // rather than null.
        String turbo = DalConfig.getDefaultTurboUrl();
        try {
            turbo = DalConfigManager.INSTANCE.getDalConfig().getTurboUrl();
        } catch (ConfigException e) {
            LogUtils.w("WeatherDataUrls", LoggingMetaTags.TWC_CONFIG, e, "could not get turbo url from config, using default");
        }

        return turbo
                + buildAggregate("vt1dailyforecast", "vt1hourlyforecast", "vt1observation")
                + buildTurboUrlParams();
    }

    private static String buildAggregate(final String... dataVerticals) {
        return Joiner.on(";").join(dataVerticals);
    }

    public static String buildTurboUrl(double lat, double lng, UnitType unitType) {
        final Calendar todayCal = Calendar.getInstance();
        todayCal.add(Calendar.DATE, -1);
        // The placeholders are replaced one after another on the growing string, and replaceAll
        // replaces every occurrence of each.
        String turboUrl = LAT_LONG_PATTERN.matcher(getTurboAggregate()).replaceAll(LocationUtils.formatLatLong(lat, lng, 2));
        turboUrl = LANGUAGE_PATTERN.matcher(turboUrl).replaceAll(LocaleUtils.getFormattedLocaleAdjustedToSupportTurbo("-"));
        turboUrl = UNIT_TYPE_PATTERN.matcher(turboUrl).replaceAll(unitType.getTurboUnit());
        turboUrl = API_KEY_PATTERN.matcher(turboUrl).replaceAll(TwcDataServer.getSunApiKey());

        return turboUrl;
    }

    /**
     * The placeholder names here must match the four patterns above character for character, or
     * they stay unreplaced in the URL.
     */
    private static String buildTurboUrlParams() {
        return "?geocode={TURBO_LAT_LONG}&format=json&language={TURBO_LANGUAGE}&units={TURBO_UNIT_TYPE}&apiKey={TURBO_API_KEY}";
    }
}
