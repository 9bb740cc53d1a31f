package com.weather.util.precip;

/**
 * Sorts the weather icon codes (the "sky" codes 0 to 47 of the weather data) into rain and snow, for the
 * home screen's precipitation messages. A code in neither group (clear, cloudy, fog, wind...) is neither.
 */
public final class PrecipUtils {
    private PrecipUtils() {
    }

    /**
     * @return true for thunderstorms, drizzle, showers, rain, freezing drizzle and rain, and hail
     * (3, 4, 6, 8 to 12, 17, 35, 37 to 40, 45, 47)
     */
    public static boolean isRainForHomescreen(int sky) {
        switch (sky) {
            case 3: case 4: case 6: case 8: case 9: case 10: case 11: case 12: case 17:
            case 35: case 37: case 38: case 39: case 40: case 45: case 47:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return true for rain and snow, snow and sleet, flurries, snow showers, blowing snow, snow, sleet,
     * heavy snow and blizzard (5, 7, 13 to 16, 18, 41 to 43, 46)
     */
    public static boolean isSnowForHomescreen(int sky) {
        switch (sky) {
            case 5: case 7: case 13: case 14: case 15: case 16: case 18:
            case 41: case 42: case 43: case 46:
                return true;
            default:
                return false;
        }
    }
}
