package com.weather.alps.analytics.mesh;

import android.support.v4.util.ArrayMap;

import com.weather.alps.analytics.Attribute;
import com.weather.alps.analytics.LocalyticsBaseEvent;
import com.weather.alps.analytics.LocalyticsEvent;

import java.util.Map;

/**
 * The user switched mesh alerts on or off.
 */
public final class LocalyticsMeshToggledEvent extends LocalyticsBaseEvent {

    private final boolean enabled;

    private enum MeshAttribute implements Attribute {
        MESH_TOGGLE_STATUS("mesh alerts toggle");

        private final String name;

        MeshAttribute(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public LocalyticsMeshToggledEvent(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected LocalyticsEvent getEvent() {
        return LocalyticsEvent.MESH_TOGGLED;
    }

    @Override
    protected Map<Attribute, String> generateEventMap() {
        final Map<Attribute, String> eventMap = new ArrayMap<>();
        eventMap.put(MeshAttribute.MESH_TOGGLE_STATUS, enabled ? "on" : "off");
        return eventMap;
    }
}
