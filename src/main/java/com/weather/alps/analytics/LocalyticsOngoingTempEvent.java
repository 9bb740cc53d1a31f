package com.weather.alps.analytics;

import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * The ongoing temperature notification turned on or off, with the kind of location it follows.
 */
public final class LocalyticsOngoingTempEvent extends LocalyticsBaseEvent {

    private boolean enabled;
    private OngoingTempLocationType locationType = OngoingTempLocationType.UNSELECTED;

    public enum OngoingTempLocationType {
        UNSELECTED("unselected"),
        FOLLOW_ME("follow me"),
        FAVORITE("favorite");

        private final String name;

        OngoingTempLocationType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private enum OngoingTempAttribute implements Attribute {
        ENABLED("enabled"),
        LOCATION_TYPE("location type");

        private final String name;

        OngoingTempAttribute(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocationType(final OngoingTempLocationType locationType) {
        this.locationType = locationType;
    }

    @Override
    protected LocalyticsEvent getEvent() {
        return LocalyticsEvent.ONGOING_TEMP;
    }

    @Override
    protected Map<Attribute, String> generateEventMap() {
        final Map<Attribute, String> eventMap = new ArrayMap<>();
        eventMap.put(OngoingTempAttribute.ENABLED, enabled ? "yes" : "no");
        eventMap.put(OngoingTempAttribute.LOCATION_TYPE, locationType.getName());
        return eventMap;
    }
}
