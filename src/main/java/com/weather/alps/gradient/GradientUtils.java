package com.weather.alps.gradient;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;

import com.weather.alps.R;
import com.weather.alps.util.ColorUtils;
import com.weather.alps.util.ViewUtils;
import com.weather.util.TwcPreconditions;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Utility class for managing gradient backgrounds in TWC.  This is meant to be a one-stop shopping point
 * for all stuff related to gradients.  Includes management of {@link BackgroundInfo} and its contained
 * {@link WeatherGradient}s, and status bar and navigation bar colors.
 */
public final class GradientUtils {

    /**
     * weather condition code -> ConditionGradient map
     */
    private static final SparseArray<ConditionGradient> CONDITION_MAPPING = createConditionMapping();

    /**
     * Band positions used for all WeatherGradients in TWC
     */
    private static final float[] BAND_POSITIONS = {0.0F, 0.16F, 0.18F, 0.25F, 0.28F, 0.5F, 0.75F, 0.9F, 1.0F};


    /**
     * Create the condition mapping, weather condition code -> ConditionGradient. Codes not listed here
     * fall back to {@link ConditionGradient#CLEAR}.
     *
     * @return The created mapping.
     */
    private static SparseArray<ConditionGradient> createConditionMapping() {
        // Codes absent from this map resolve to CLEAR through getGradient. Each code must appear
        // once, since a later put for the same key replaces the earlier one.
        final SparseArray<ConditionGradient> conditionMap = new SparseArray<>();
        conditionMap.put(3, ConditionGradient.THUNDERSTORM);
        conditionMap.put(4, ConditionGradient.THUNDERSTORM);
        conditionMap.put(17, ConditionGradient.THUNDERSTORM);
        conditionMap.put(35, ConditionGradient.THUNDERSTORM);
        conditionMap.put(37, ConditionGradient.THUNDERSTORM);
        conditionMap.put(38, ConditionGradient.THUNDERSTORM);
        conditionMap.put(47, ConditionGradient.THUNDERSTORM);

        conditionMap.put(5, ConditionGradient.RAIN);
        conditionMap.put(6, ConditionGradient.RAIN);
        conditionMap.put(9, ConditionGradient.RAIN);
        conditionMap.put(11, ConditionGradient.RAIN);
        conditionMap.put(12, ConditionGradient.RAIN);
        conditionMap.put(39, ConditionGradient.RAIN);
        conditionMap.put(40, ConditionGradient.RAIN);
        conditionMap.put(45, ConditionGradient.RAIN);

        conditionMap.put(7, ConditionGradient.SNOW);
        conditionMap.put(13, ConditionGradient.SNOW);
        conditionMap.put(14, ConditionGradient.SNOW);
        conditionMap.put(15, ConditionGradient.SNOW);
        conditionMap.put(16, ConditionGradient.SNOW);
        conditionMap.put(41, ConditionGradient.SNOW);
        conditionMap.put(42, ConditionGradient.SNOW);
        conditionMap.put(43, ConditionGradient.SNOW);
        conditionMap.put(46, ConditionGradient.SNOW);

        conditionMap.put(8, ConditionGradient.ICE);
        conditionMap.put(10, ConditionGradient.ICE);
        conditionMap.put(18, ConditionGradient.ICE);
        conditionMap.put(25, ConditionGradient.ICE);

        conditionMap.put(19, ConditionGradient.FOG);
        conditionMap.put(20, ConditionGradient.FOG);
        conditionMap.put(21, ConditionGradient.FOG);
        conditionMap.put(22, ConditionGradient.FOG);

        conditionMap.put(27, ConditionGradient.MOSTLY_CLOUDY);
        conditionMap.put(28, ConditionGradient.MOSTLY_CLOUDY);

        conditionMap.put(26, ConditionGradient.CLOUDY);
        conditionMap.put(29, ConditionGradient.PARTLY_CLOUDY);
        conditionMap.put(30, ConditionGradient.PARTLY_CLOUDY);
        return conditionMap;
    }


    /**
     * Create a BackgroundInfo instance for a single condition, without interpolation.
     *
     * @param ctx           context
     * @param conditionCode The TWC condition code keying the gradient.
     * @param isDay         Whether it is currently day or night at the location.
     * @return The BackgroundInfo.
     */
    public static BackgroundInfo getBackgroundInfo(Context ctx, int conditionCode, boolean isDay) {
        // Both ends are the same condition and the fraction is 0, so only one color array is read
        // and nothing is interpolated.
        return getLerpBackgroundInfo(ctx, conditionCode, isDay, conditionCode, isDay, 0.0f);
    }

    /**
     * create an interpolated background info instance for the provided weather and location data sets.
     *
     * @param ctx      context
     * @param data1CC  weather condition keying for the first data entry.
     * @param data1Day whether it is day or night at location #1.
     * @param data2CC  weather condition key for second data entry.
     * @param data2Day whether it is day or night at location #2.
     * @param fraction the fraction between entry 1 and entry 2, 0 = entry 1, 0.5 = halfway between 1 and two, etc.
     * @return BackgroundInfo instance which represents the factional interpolation between inputs.
     */
    public static BackgroundInfo getLerpBackgroundInfo(Context ctx, int data1CC, boolean data1Day, int data2CC, boolean data2Day, float fraction) {
        final Resources resources = ctx.getResources();
        WeatherGradient weatherGradient1;
        {
            // The first gradient is always loaded; the second is read only when it can differ and
            // the fraction is large enough to matter.
            weatherGradient1 = getWeatherGradient(resources, data1CC, data1Day);

            // The same code and day flag on both sides give the same gradient, so the fraction is
            // ignored.
            if (data1CC != data2CC || data1Day != data2Day) {
                // Same thresholds as BackgroundInfo.lerp: at or below 0.005 the first gradient is
                // kept, above 0.995 the second is used as is, and 0.5 blends halfway.
                if (fraction > 0.005f) {
                    final WeatherGradient weatherGradient2 = getWeatherGradient(resources, data2CC, data2Day);

                    if (fraction > 0.995f) {
                        weatherGradient1 = weatherGradient2;
                    } else {
                        weatherGradient1 = weatherGradient1.lerp(weatherGradient2, fraction);
                    }
                }
            }
        }

        // Unlike BackgroundInfo.lerp, a new instance is returned even when no interpolation took
        // place.
        return new BackgroundInfo(weatherGradient1);
    }


    /**
     * Get the ConditionGradient for the specified TWC condition code. Null-safe
     *
     * @param conditionCode condition code for the background.
     * @return The corresponding ConditionGradient instance. Will be {@link ConditionGradient#CLEAR} if unable to locate appropriate gradient.
     */
    private static ConditionGradient getGradient(int conditionCode) {
        final ConditionGradient cg = CONDITION_MAPPING.get(conditionCode);

        // SparseArray.get returns null for a missing key, so unknown or negative codes fall back
        // to CLEAR.
        return cg == null ? ConditionGradient.CLEAR : cg;
    }

    /**
     * create the weather gradient for condition
     *
     * @param resources     resources
     * @param conditionCode weather condition code
     * @param isDay         flag, depends on the location
     * @return new weather gradient
     */
    public static WeatherGradient getWeatherGradient(Resources resources, int conditionCode, boolean isDay) {
        // Reads the day or night color array for the condition and pairs it with the nine shared
        // BAND_POSITIONS stops.
        return new WeatherGradient(resources.getIntArray(getGradient(conditionCode).getColorArrayId(isDay)), BAND_POSITIONS);
    }

    /**
     * Describes gradient color arrays for different weather conditions, one array for day and one for night.
     */
    private enum ConditionGradient {
        /**
         * just clear
         */
        CLEAR(R.array.gradient_clear_day,
                R.array.gradient_clear_night),

        /**
         * pretty totally cloudy
         */
        CLOUDY(R.array.gradient_cloudy_day,
                R.array.gradient_cloudy_night),

        /**
         * Foggy!
         */
        FOG(R.array.gradient_fog_day,
                R.array.gradient_fog_night),

        /**
         * Dangerous ice storms!
         */
        ICE(R.array.gradient_ice_day,
                R.array.gradient_ice_night),

        /**
         * Mostly cloudy with plenty of dry spells
         */
        MOSTLY_CLOUDY(R.array.gradient_mostly_cloudy_day,
                R.array.gradient_mostly_cloudy_night),

        /**
         * kinda cloudy
         */
        PARTLY_CLOUDY(R.array.gradient_partly_cloudy_day,
                R.array.gradient_partly_cloudy_night),


        /**
         * obviously rainy
         */
        RAIN(R.array.gradient_rain_day,
                R.array.gradient_rain_night),

        /**
         * Definitely snowy
         */
        SNOW(R.array.gradient_snow_day,
                R.array.gradient_snow_night),

        /**
         * Stormy it is.
         */
        THUNDERSTORM(R.array.gradient_storm_day,
                R.array.gradient_storm_night);

        /**
         * color array ID for daytime version.
         */
        private final int dayArrayId;

        /**
         * color array ID for nighttime version.
         */
        private final int nightArrayId;

        /**
         * Construct a new ConditionGradient
         *
         * @param dayArrayId   The array ID for the day-time version
         * @param nightArrayId The array ID for the night-time version
         */
        ConditionGradient(int dayArrayId, int nightArrayId) {
            this.dayArrayId = dayArrayId;
            this.nightArrayId = nightArrayId;
        }

        /**
         * Get the array ID for either day or night.
         *
         * @param isDay Whether or not it is day.
         * @return The array ID
         */
        int getColorArrayId(boolean isDay) {
            return isDay ? dayArrayId : nightArrayId;
        }
    }

    /**
     * apply background info to UI
     * background view - where the gradient will be applied
     * top color view - another point to apply top color
     *
     * @param backgroundView view where the gradient will be placed
     * @param topColorView   view, that can get top color too
     * @param backgroundInfo new colors
     * @param parallax       brightness ratio passed on to the system bars
     * @param alpha          fallback color passed on to the system bars
     */
    public static void applyBackgroundInfo(View backgroundView, View topColorView, BackgroundInfo backgroundInfo, float parallax, int alpha) {
        LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_GRADIENT, "applyBackgroundInfo: backgroundView=%s, topColorView=%s, backgroundInfo=%s", backgroundView,
                topColorView == null ? "null" : topColorView.getClass().getSimpleName(), backgroundInfo);
        // The view and window calls below must run on the main thread; the check comes before any
        // of them.
        TwcPreconditions.checkOnMainThread();
        // A new drawable is created on each call; the previous background is replaced, not
        // updated.
        backgroundView.setBackground(backgroundInfo.getDrawable());
        // topColorView is optional; when given, it gets the plain top color the status bar color
        // is built from.
        if (topColorView != null) {
            topColorView.setBackgroundColor(backgroundInfo.getTopColor());
        }
        // backgroundInfo is non-null here, and setSystemBarColors uses alpha only when
        // backgroundInfo is null, so only parallax changes the bar colors. The window is null when
        // the view's context is not an Activity.
        setSystemBarColors(getWindowFromView(backgroundView), backgroundInfo, alpha, parallax);
    }

    /**
     * Get the activity window from a view.
     *
     * @param view The view of interest.
     * @return The activity window, or {@code null} if unable to determine the window to apply colors to.
     */
    private static Window getWindowFromView(View view) {
        final Context context = view.getContext();
        if (context instanceof Activity) {
            // Only a context that is itself an Activity gives a window; any other context,
            // including one wrapping an Activity, yields null.
            return ((Activity) context).getWindow();
        } else {
            return null;
        }
    }

    /**
     * Set both system bars of the window to the specified color.
     *
     * @param window The window to be themed.
     * @param alpha  the color used for both bars.
     */
    public static void setSystemBarColors(Window window, int alpha) {
        // A brightness ratio of 0 keeps the status bar opaque: its alpha becomes round(255 - 0) =
        // 255.
        setSystemBarColors(window, null, alpha, 0.0F);
    }

    /**
     * colorize status bar with the top color, its alpha reduced by the brightness ratio
     * colorize navigation bar with the bottom color, darkened by half the brightness ratio
     *
     * @param window          control window
     * @param backgroundInfo  used for color
     * @param alpha           color used for both bars when backgroundInfo is null
     * @param brightnessRatio ratio between dark and bright
     */
    public static void setSystemBarColors(Window window, BackgroundInfo backgroundInfo, int alpha, float brightnessRatio) {
        final int statusBarColor;
        final int navigationBarColor;
        if (backgroundInfo != null) {
            statusBarColor = backgroundInfo.getTopColor();
            navigationBarColor = backgroundInfo.getBottomColor();
        } else {
            // Without a BackgroundInfo both bars start from the single color given in alpha.
            statusBarColor = navigationBarColor = alpha;
        }
        // The status bar alpha falls linearly as the ratio rises: ratio 0 gives 255, 0.4 gives
        // 153, 1 gives 0.
        final int statusBarColor1 = ColorUtils.setAlpha(statusBarColor, Math.round(255.0F - brightnessRatio * 255.0F));
        // The navigation bar is darkened by half the ratio, so a ratio of 0.4 darkens it by 0.2.
        final int navigationBarColor1 = ColorUtils.darkenColor(navigationBarColor, brightnessRatio / 2.0F);
        ViewUtils.setStatusBarColor(window, statusBarColor1);
        ViewUtils.setNavigationBarColor(window, navigationBarColor1);
        LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_GRADIENT, "setSystemBarColors: status=#%08X, nav=#%08X", statusBarColor1, navigationBarColor1);
    }


    /**
     * debug tag
     */
    private static final String LOG_TAG = "GradientUtils";

}
