package com.weather.alps.analytics.mesh;

import com.weather.alps.analytics.Attribute;
import com.weather.alps.analytics.LocalyticsBaseEvent;
import com.weather.alps.analytics.LocalyticsEvent;

import java.util.Collections;
import java.util.Map;

/**
 * The app opened from an alert that came over the mesh. The event carries no attributes.
 */
public final class LocalyticsEnterFromMeshEvent extends LocalyticsBaseEvent {

    @Override
    protected LocalyticsEvent getEvent() {
        return LocalyticsEvent.ENTER_FROM_MESH;
    }

    @Override
    protected Map<Attribute, String> generateEventMap() {
        return Collections.emptyMap();
    }
}
