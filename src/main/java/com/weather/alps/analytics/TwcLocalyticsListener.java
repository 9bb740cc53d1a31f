package com.weather.alps.analytics;

import android.support.annotation.Nullable;

import com.localytics.android.AnalyticsListener;
import com.localytics.android.Localytics;
import com.weather.alps.config.AppConfig;
import com.weather.util.enums.EnumConverter;
import com.weather.util.enums.ReverseEnumMap;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Map;

/**
 * Hears of Localytics sessions and tagged events: each session opens with the custom dimensions
 * of the app config.
 */
public final class TwcLocalyticsListener implements AnalyticsListener {

    private static final String TAG = "TwcLocalyticsListener";

    /**
     * The Localytics custom dimension slots; the permanent string is the name the app config
     * gives the slot under "localyticsCustomDimensions".
     */
    public enum LocalyticsCustomDimension implements EnumConverter<LocalyticsCustomDimension> {
        DIMENSION_0(0), DIMENSION_1(1), DIMENSION_2(2), DIMENSION_3(3), DIMENSION_4(4),
        DIMENSION_5(5), DIMENSION_6(6), DIMENSION_7(7), DIMENSION_8(8), DIMENSION_9(9);

        public static final Static STATIC = new Static();

        private final int index;

        LocalyticsCustomDimension(final int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toPermanentString() {
            return "dimension" + index;
        }

        /**
         * Finds a dimension from its permanent string.
         */
        public static final class Static {
            private final ReverseEnumMap<LocalyticsCustomDimension> map =
                    new ReverseEnumMap<>(LocalyticsCustomDimension.class);

            private Static() {
            }

            /**
             * @return the dimension, or null for an unknown name
             */
            @Nullable
            public LocalyticsCustomDimension fromPermanentString(@Nullable final String permanentString) {
                return map.get(permanentString);
            }
        }
    }

    @Override
    public void localyticsSessionWillOpen() {
        final Map<LocalyticsCustomDimension, String> dimensions = AppConfig.getLocalyticsCustomDimensions();
        LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "localyticsSessionWillOpen: dimensions=%s", dimensions);
        for (final Map.Entry<LocalyticsCustomDimension, String> entry : dimensions.entrySet()) {
            Localytics.setCustomDimension(entry.getKey().getIndex(), entry.getValue());
        }
    }

    @Override
    public void localyticsDidTagEvent(final String eventName, final Map<String, String> attributes) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "localyticsDidTagEvent: %s %s", eventName, attributes);
    }
}
