package com.weather.util;

import com.weather.util.prefs.TwcPrefs;

import java.util.Locale;

/**
 * The units the user has chosen for the weather data, stored in {@link TwcPrefs}.
 */
public final class DataUnits {
    private DataUnits() {
    }

    /**
     * @return the stored unit type; until one is stored, ENGLISH in the countries that use Fahrenheit
     * (United States, Liberia, Myanmar) and METRIC elsewhere
     */
    public static UnitType getCurrentUnitType() {
        final String stored = TwcPrefs.getInstance().getString(TwcPrefs.Keys.DATA_UNITS, null);
        if (stored != null) {
            return UnitType.valueOf(stored);
        }
        switch (Locale.getDefault().getCountry()) {
            case "US":
            case "LR":
            case "MM":
                return UnitType.ENGLISH;
            default:
                return UnitType.METRIC;
        }
    }

    public static void setCurrentUnitType(UnitType unitType) {
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.DATA_UNITS, unitType.name()).apply();
    }
}
