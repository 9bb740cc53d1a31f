package com.weather.alps.analytics;

/**
 * An attribute of a Localytics event; its name is the attribute key Localytics receives.
 */
public interface Attribute {
    String getName();
}
