package com.weather.alps.analytics;

import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.weather.util.enums.EnumConverter;
import com.weather.util.enums.ReverseEnumMap;

import java.util.Map;

/**
 * A tap on the ongoing temperature notification, with the call to action tapped.
 */
public final class LocalyticsOTNTapEvent extends LocalyticsBaseEvent {

    private CTAValue ctaValue;

    /**
     * The notification's calls to action; the permanent string travels in the notification's intent.
     */
    public enum CTAValue implements EnumConverter<CTAValue> {
        NOTIFICATION("NOTIFICATION"),
        TODAY("TODAY"),
        HOURLY("HOURLY"),
        DAILY("DAILY");

        public static final Static STATIC = new Static();

        private final String permanentString;

        CTAValue(final String permanentString) {
            this.permanentString = permanentString;
        }

        @Override
        public String toPermanentString() {
            return permanentString;
        }

        /**
         * Finds a call to action from its permanent string.
         */
        public static final class Static {
            private final ReverseEnumMap<CTAValue> map = new ReverseEnumMap<>(CTAValue.class);

            private Static() {
            }

            /**
             * @return the call to action, or null for a null or unknown string
             */
            @Nullable
            public CTAValue fromPermanentString(@Nullable final String permanentString) {
                return map.get(permanentString);
            }
        }
    }

    private enum TapAttribute implements Attribute {
        CTA("CTA");

        private final String name;

        TapAttribute(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public void setCtaValue(final CTAValue ctaValue) {
        this.ctaValue = ctaValue;
    }

    @Override
    protected LocalyticsEvent getEvent() {
        return LocalyticsEvent.OTN_TAP;
    }

    @Override
    protected Map<Attribute, String> generateEventMap() {
        final Map<Attribute, String> eventMap = new ArrayMap<>();
        eventMap.put(TapAttribute.CTA, ctaValue.toPermanentString());
        return eventMap;
    }
}
