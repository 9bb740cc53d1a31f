package com.weather.util;

/**
 * A system of units for the weather data, with its code in the weather data requests.
 */
public enum UnitType {
    /** Fahrenheit, miles, inches. */
    ENGLISH("e"),
    /** Celsius, kilometres, millimetres. */
    METRIC("m"),
    /** Metric temperatures with miles (the UK's mix). */
    HYBRID("h");

    private final String turboUnit;

    UnitType(String turboUnit) {
        this.turboUnit = turboUnit;
    }

    /** @return the code of these units in a weather data request: "e", "m" or "h" */
    public String getTurboUnit() {
        return turboUnit;
    }
}
