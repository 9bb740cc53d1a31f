package com.weather.alps.analytics;

import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Which navigation controls were used while the activity was started.
 */
public final class LocalyticsNavigationTrackingEvent extends LocalyticsBaseEvent {

    private boolean locationOpened;
    private boolean drawerDraggedOpen;
    private boolean hamburgerTapped;
    private boolean refreshRequested;

    private enum NavigationAttribute implements Attribute {
        LOCATION_OPENED("location search opened"),
        DRAWER_DRAGGED_OPEN("drawer dragged open"),
        HAMBURGER_TAPPED("hamburger tapped"),
        REFRESH_REQUESTED("pull to refresh");

        private final String name;

        NavigationAttribute(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public void setLocationOpened() {
        locationOpened = true;
    }

    public void setDrawerDraggedOpen() {
        drawerDraggedOpen = true;
    }

    public void setHamburgerTapped() {
        hamburgerTapped = true;
    }

    public void setRefreshRequested() {
        refreshRequested = true;
    }

    @Override
    protected LocalyticsEvent getEvent() {
        return LocalyticsEvent.NAVIGATION_TRACKING;
    }

    @Override
    protected Map<Attribute, String> generateEventMap() {
        final Map<Attribute, String> eventMap = new ArrayMap<>();
        eventMap.put(NavigationAttribute.LOCATION_OPENED, locationOpened ? "yes" : "no");
        eventMap.put(NavigationAttribute.DRAWER_DRAGGED_OPEN, drawerDraggedOpen ? "yes" : "no");
        eventMap.put(NavigationAttribute.HAMBURGER_TAPPED, hamburgerTapped ? "yes" : "no");
        eventMap.put(NavigationAttribute.REFRESH_REQUESTED, refreshRequested ? "yes" : "no");
        return eventMap;
    }
}
