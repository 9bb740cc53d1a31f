package com.weather.alps.analytics;

import java.util.Map;

/**
 * An event that builds its attribute map when it is posted, so the values are the ones current at
 * that moment.
 */
public abstract class LocalyticsBaseEvent {

    protected abstract LocalyticsEvent getEvent();

    protected abstract Map<Attribute, String> generateEventMap();

    /**
     * Tags this event, with the attributes generated now, through the handler.
     */
    public void postTo(final LocalyticsHandler handler) {
        handler.tagEvent(getEvent(), generateEventMap());
    }
}
