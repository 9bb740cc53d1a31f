package com.weather.alps.facade;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.weather.alps.R;
import com.weather.util.UnitType;

import java.util.Locale;

/**
 * The wind of a forecast period in the units of its data: its speed and the direction it blows
 * from.
 */
public final class Wind {

    @Nullable
    private final Integer speed;
    @Nullable
    private final String compass;
    @Nullable
    private final Integer originDegrees;
    private final UnitType unitType;

    Wind(@Nullable final Integer speed, @Nullable final String compass, @Nullable final Integer originDegrees, final UnitType unitType) {
        this.speed = speed;
        this.compass = compass;
        this.originDegrees = originDegrees;
        this.unitType = unitType;
    }

    /**
     * @return e.g. "SW 12 km/h" (mph in English and hybrid units); "--" without a speed
     */
    public String formatShort() {
        if (speed == null) {
            return "--";
        }
        final String speedText = String.format(Locale.getDefault(), "%d %s", speed, unitType == UnitType.METRIC ? "km/h" : "mph");
        return compass == null ? speedText : compass + ' ' + speedText;
    }

    /**
     * @return the arrow of the direction, pointing down (the way a wind from the north blows); none
     * (transparent) when the direction is unknown
     */
    @DrawableRes
    public int getDirectionIcon() {
        return originDegrees == null ? android.R.color.transparent : R.drawable.wind_direction;
    }

    /**
     * @return the direction the wind comes from, in degrees clockwise from north (0 when unknown):
     * the turn of the arrow
     */
    public float getOriginDegrees() {
        return originDegrees == null ? 0 : originDegrees;
    }
}
