package com.weather.alps.facade;

import android.support.annotation.Nullable;

import com.weather.util.UnitType;

import java.util.Locale;

/**
 * A temperature in the units of the data it came from.
 */
public final class Temperature {

    /**
     * The whole degrees in {@link #unitType} (Fahrenheit for ENGLISH, Celsius otherwise); null when
     * the data has none.
     */
    @Nullable
    public final Integer value;
    private final UnitType unitType;

    public Temperature(@Nullable final Integer value, final UnitType unitType) {
        this.value = value;
        this.unitType = unitType;
    }

    /**
     * @return e.g. "21°"; "--" without a value
     */
    public String formatShort() {
        return value == null ? "--" : String.format(Locale.getDefault(), "%d°", value);
    }

    /**
     * @return the value in Fahrenheit, rounded; null without a value
     */
    @Nullable
    Integer getFahrenheit() {
        return value == null || unitType == UnitType.ENGLISH ? value : Integer.valueOf(Math.round(value * 9 / 5f + 32));
    }

    @Override
    public String toString() {
        return formatShort() + unitType.getTurboUnit();
    }
}
