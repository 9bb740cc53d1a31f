package com.weather.alps.facade;

import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * The chance of precipitation of a forecast period.
 */
public final class Precipitation {

    @Nullable
    private final Integer percent;

    Precipitation(@Nullable final Integer percent) {
        this.percent = percent;
    }

    /**
     * @return e.g. "60%"; "--" without a value
     */
    public String format() {
        return percent == null ? "--" : String.format(Locale.getDefault(), "%d%%", percent);
    }
}
