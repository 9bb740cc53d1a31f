package com.weather.alps.facade;

import android.support.annotation.DrawableRes;

import com.weather.alps.R;

/**
 * The weather icon of each sky code (0..47; 44 is "not available"). Codes of one kind of sky share
 * an icon.
 */
public final class WxIcons {

    /** One past the highest sky code. */
    public static final int MAX_CODE = 48;

    private static final int[] ICONS = {
            R.drawable.wx_storm, R.drawable.wx_storm, R.drawable.wx_storm, R.drawable.wx_storm, R.drawable.wx_storm, // 0-4
            R.drawable.wx_rain, R.drawable.wx_rain, R.drawable.wx_snow, R.drawable.wx_ice, R.drawable.wx_rain, // 5-9
            R.drawable.wx_ice, R.drawable.wx_rain, R.drawable.wx_rain, R.drawable.wx_snow, R.drawable.wx_snow, // 10-14
            R.drawable.wx_snow, R.drawable.wx_snow, R.drawable.wx_storm, R.drawable.wx_ice, R.drawable.wx_fog, // 15-19
            R.drawable.wx_fog, R.drawable.wx_fog, R.drawable.wx_fog, R.drawable.wx_wind, R.drawable.wx_wind, // 20-24
            R.drawable.wx_ice, R.drawable.wx_cloudy, R.drawable.wx_cloudy, R.drawable.wx_cloudy, R.drawable.wx_partly_cloudy_night, // 25-29
            R.drawable.wx_partly_cloudy_day, R.drawable.wx_clear_night, R.drawable.wx_clear_day, R.drawable.wx_partly_cloudy_night, R.drawable.wx_partly_cloudy_day, // 30-34
            R.drawable.wx_storm, R.drawable.wx_clear_day, R.drawable.wx_storm, R.drawable.wx_storm, R.drawable.wx_rain, // 35-39
            R.drawable.wx_rain, R.drawable.wx_snow, R.drawable.wx_snow, R.drawable.wx_snow, R.drawable.wx_na, // 40-44
            R.drawable.wx_rain, R.drawable.wx_snow, R.drawable.wx_storm // 45-47
    };

    private WxIcons() {
    }

    /**
     * @return the icon of the sky code; the "not available" icon for a code out of range
     */
    @DrawableRes
    public static int getDrawableId(final int skyCode) {
        return skyCode >= 0 && skyCode < MAX_CODE ? ICONS[skyCode] : R.drawable.wx_na;
    }
}
