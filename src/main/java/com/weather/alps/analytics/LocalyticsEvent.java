package com.weather.alps.analytics;

/**
 * The events the app tags in Localytics; each name is the event name Localytics receives.
 */
public enum LocalyticsEvent {
    LOCATION("Location"),
    LAUNCH_SOURCE("Launch Source"),
    HOURLY_SCREEN("Hourly Screen"),
    DAILY_SCREEN("Daily Screen"),
    OTN_TAP("Ongoing Temperature Notification Tap"),
    ONGOING_TEMP("Ongoing Temperature"),
    NAVIGATION_SUMMARY("Navigation Summary"),
    NAVIGATION_TRACKING("Navigation Tracking"),
    ENTER_FROM_MESH("Enter From Mesh"),
    MESH_TOGGLED("Mesh Toggled");

    private final String name;

    LocalyticsEvent(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
