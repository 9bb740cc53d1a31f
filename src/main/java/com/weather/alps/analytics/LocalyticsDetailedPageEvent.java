package com.weather.alps.analytics;

import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * A visit to a detail page, and whether its graph was tapped or scrolled during it.
 */
public final class LocalyticsDetailedPageEvent extends LocalyticsBaseEvent {

    private final LocalyticsEvent event;
    private final DetailName detailName;
    private boolean graphTapped;
    private boolean graphScrolled;

    public enum DetailName {
        HOURLY("hourly"),
        DAILY("daily");

        private final String name;

        DetailName(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private enum DetailAttribute implements Attribute {
        PAGE("page"),
        GRAPH_TAPPED("graph tapped"),
        GRAPH_SCROLLED("graph scrolled");

        private final String name;

        DetailAttribute(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public LocalyticsDetailedPageEvent(final LocalyticsEvent event, final DetailName detailName) {
        this.event = event;
        this.detailName = detailName;
    }

    public void markGraphTapped() {
        graphTapped = true;
    }

    public void markGraphScrolled() {
        graphScrolled = true;
    }

    @Override
    protected LocalyticsEvent getEvent() {
        return event;
    }

    @Override
    protected Map<Attribute, String> generateEventMap() {
        final Map<Attribute, String> eventMap = new ArrayMap<>();
        eventMap.put(DetailAttribute.PAGE, detailName.getName());
        eventMap.put(DetailAttribute.GRAPH_TAPPED, graphTapped ? "yes" : "no");
        eventMap.put(DetailAttribute.GRAPH_SCROLLED, graphScrolled ? "yes" : "no");
        return eventMap;
    }
}
